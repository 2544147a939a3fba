/*
 * Holds a chosen grid phase with its coverage, onset match ratio and margin.
 */
package com.teldatec.beatlock.audio.core.dsp

class PhaseEstimate(
    val phaseFrames: Double,
    val coverage: Double,
    val matchedRatio: Double,
    val margin: Double,
)
