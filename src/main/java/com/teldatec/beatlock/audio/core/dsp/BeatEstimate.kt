package com.teldatec.beatlock.audio.core.dsp

/**
 * The tracker's current estimate in HOST time. All times are milliseconds on
 * the same clock as the nowHostMs passed to evaluate().
 */
class BeatEstimate internal constructor(
    val bpm: Double,
    val beatIntervalMs: Double,
    /** Host time of the first onset-aligned grid beat in the buffer. */
    val phaseHostMs: Double,
    /** First grid beat after the evaluation instant. */
    val nextBeatHostMs: Double,
    /** Weighted geometric mean of evenness, strength, hit rate, phase margin and tempo stability; 0–1. */
    val confidence: Double,
    /** Competing tempi: half, double and the other tempo candidates. */
    val alternateBpms: List<Double>,
)
