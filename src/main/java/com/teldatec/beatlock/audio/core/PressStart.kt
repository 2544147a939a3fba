package com.teldatec.beatlock.audio.core

/**
 * How a press moves the start of a run: the grid origin shift, and whether the
 * first tick is held to the start rather than skipped to the next whole beat.
 */
data class PressStart(
    /** Grid origin shift in samples. */
    val originShiftSamples: Double,
    /** Whether the first tick is kept and held to the start sample. */
    val lateHead: Boolean,
)
