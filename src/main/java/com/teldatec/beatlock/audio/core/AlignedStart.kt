/*
 * Computes the first beat-grid sample at or after an earliest allowed sample, so playback starts
 * on a beat.
 */
package com.teldatec.beatlock.audio.core

import kotlin.math.ceil

object AlignedStart {

    /**
     * Snaps targetSample onto its beat grid: if the target is already at or past
     * `earliestSample`, or the interval is not positive, the target is kept as-is;
     * otherwise it is stepped forward in whole beat intervals until it reaches
     * `earliestSample`.
     */
    fun firstBeatSample(
        targetSample: Double,
        earliestSample: Double,
        beatIntervalSamples: Double,
    ): Double {
        if (targetSample >= earliestSample || beatIntervalSamples <= 0) return targetSample
        // For example, target 100, earliest 250 and interval 60 give ceil(150 / 60) = 3 steps, so
        // the result is 280.
        return targetSample + ceil((earliestSample - targetSample) / beatIntervalSamples) *
            beatIntervalSamples
    }
}
