/*
 * Pairs scheduled probe times with detected peaks, then reduces the offsets to a hit count, a
 * median and a median absolute deviation. The output of matchOffsets feeds summarize. Missed
 * probes stay as nulls until summarize drops them.
 */
package com.teldatec.beatlock.audio.core

import kotlin.math.abs

/** Pure matching/aggregation for the closed-loop latency probe. */
object LatencyProbeMath {

    /**
     * For each scheduled probe time, the offset (ms) to the nearest detected peak within
     * `±windowMs`, or null when nothing was detected in range (a missed pip). Positive
     * offset = the audio appeared that many ms after the scheduled moment.
     */
    fun matchOffsets(
        expectedMs: List<Double>,
        observedMs: List<Double>,
        windowMs: Double,
    ): List<Double?> = expectedMs.map { expected ->
        // On equal distance the earlier-listed peak is kept.
        var best: Double? = null
        observedMs.forEach { observed ->
            val offset = observed - expected
            // Offsets exactly at ±windowMs still count. With expected 100 and window 10, a peak at
            // 110 gives 10.0, while a lone peak at 111 leaves null.
            if (abs(offset) <= windowMs &&
                (best == null || abs(offset) < abs(best!!))) {
                best = offset
            }
        }
        best
    }

    data class Stats(
        val heard: Int,
        val medianMs: Double?,
        /** Median absolute deviation — a robust jitter/spread measure. */
        val spreadMs: Double?,
    )

    fun summarize(offsets: List<Double?>): Stats {
        val hits = offsets.filterNotNull().sorted()
        if (hits.isEmpty()) return Stats(0, null, null)
        /**
         * Takes the upper median when the count is even: hits [10, 20, 30, 40] give 30, not 25.
         */
        val median = hits[hits.size / 2]
        val deviations = hits.map { abs(it - median) }.sorted()
        /**
         * The spread uses the same upper-middle pick over the absolute deviations.
         */
        val mad = deviations[deviations.size / 2]
        return Stats(hits.size, median, mad)
    }
}
