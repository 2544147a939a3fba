/*
 * Immutable result for one tempo peak: bpm, lag period, score, sharpness.
 */
package com.teldatec.beatlock.audio.core.dsp

class TempoCandidate(
    val bpm: Double,
    val periodFrames: Double,
    val score: Double,
    val sharpness: Double,
)
