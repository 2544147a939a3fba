/*
 * Numeric helpers for the tempo code: half-away-from-zero rounding and a three-frame envelope
 * maximum.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Kotlin 的 round() 是四舍五入到偶数；这里半整数一律远离零取整。
fun swiftRound(x: Double): Double = if (x >= 0) floor(x + 0.5) else -floor(-x + 0.5)

fun localMax(envelope: FloatArray, position: Double): Float {
    val center = swiftRound(position).toInt()
    val start = max(0, center - 1)
    val end = min(envelope.size - 1, center + 1)
    // Starting at 0 means all-negative samples, or a window fully off the envelope, give 0.
    // Position 4.5 checks frames 4 to 6.
    var m = 0f
    var i = start
    while (i <= end) {
        m = max(m, envelope[i])
        i++
    }
    return m
}
