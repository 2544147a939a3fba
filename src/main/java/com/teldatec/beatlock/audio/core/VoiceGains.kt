/*
 * Holds gains for accent, normal and sub voices, where clamped() builds a new instance with each
 * gain bounded to the range zero to one.
 */
package com.teldatec.beatlock.audio.core

import kotlin.math.max
import kotlin.math.min

data class VoiceGains(
    val accent: Double,
    val normal: Double,
    val sub: Double,
) {
    fun clamped(): VoiceGains = VoiceGains(
        accent = clamp(accent),
        normal = clamp(normal),
        sub = clamp(sub),
    )

    companion object {
        val UNITY = VoiceGains(
            accent = 1.0,
            normal = 1.0,
            sub = 1.0,
        )

        // Non-finite gains (NaN or infinite) fall back to full gain.
        private fun clamp(value: Double): Double {
            if (!value.isFinite()) return 1.0
            // Finite values are bounded, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
            return min(1.0, max(0.0, value))
        }
    }
}
