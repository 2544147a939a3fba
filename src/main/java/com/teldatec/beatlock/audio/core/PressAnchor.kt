package com.teldatec.beatlock.audio.core

import kotlin.math.max
import kotlin.math.min

/**
 * Decides where the first beat lands relative to a press.
 *
 * The press time, corrected by the audible latency, is compared with the earliest
 * time audio can be written. If the press is already behind that point, the grid
 * origin is moved back by the difference so the beat grid stays aligned to the press.
 */
object PressAnchor {
    const val MAX_AGE_MS = 500.0

    data class Plan(
        /// Host time at which the first beat starts.
        val startHostMs: Double,
        /// Offset applied to the grid origin; negative when the press is already behind
        /// the earliest writable time.
        val originOffsetMs: Double,
        /// Whether the first tick is kept and held to the start instead of skipping to
        /// the next whole beat.
        val lateHead: Boolean,
        /// How far the press is behind the earliest writable time (non-positive otherwise).
        val lateMs: Double,
    ) {
        /// Grid origin shift in samples relative to [earliestHostMs].
        fun originShiftSamples(earliestHostMs: Double, sampleRate: Double): Double =
            ((startHostMs - earliestHostMs) + originOffsetMs) / 1000.0 * sampleRate
    }

    /**
     * [touchDownHostMs] and [earliestHostMs] are readings of the same host clock.
     */
    fun plan(
        touchDownHostMs: Double,
        earliestHostMs: Double,
        audibleLatencyMs: Double,
        beatIntervalMs: Double,
        subdivision: Int,
    ): Plan {
        // Negative latency is treated as zero.
        val floorMs = touchDownHostMs - max(0.0, audibleLatencyMs)
        // Example: touch 1000, latency 40, earliest 1000 gives floor 960 and 40 ms late.
        val lateMs = earliestHostMs - floorMs // how far behind the earliest start the press is
        return if (lateMs > 0 && beatIntervalMs > 0) {
            // Too late: start as early as possible and move the grid origin back so the
            // grid stays aligned to the press. The first tick is kept only when less than
            // half a tick late.
            val tickMs = beatIntervalMs / max(1, subdivision)
            Plan(earliestHostMs, -lateMs, lateMs <= tickMs / 2, lateMs)
        } else {
            // In time: the first beat lands at the press, or at the earliest start.
            Plan(max(floorMs, earliestHostMs), 0.0, true, min(0.0, lateMs))
        }
    }
}
