/*
 * Carries a listening phase, the elapsed seconds and an optional beat estimate.
 */
package com.teldatec.beatlock.audio.core.dsp

class ListenSnapshot(
    val phase: ListenPhase,
    val elapsedSeconds: Double,
    val estimate: BeatEstimate?,
)
