/*
 * Finds tempo candidates in an envelope. It removes the mean, then scores each lag in the bpm
 * range by normalized autocorrelation weighted by a log-bpm Gaussian prior. It keeps local maxima
 * above the median score, refines them by parabolic interpolation and drops near-duplicates.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/**
 * 给定节奏包络，用自相关认出 bpm 和周期。
 *
 * @param framesPerSecond 包络帧率
 */
class TempoEstimator(
    val framesPerSecond: Double,
) {
    /** 搜索的 bpm 下限 */
    val minBpm: Double = 55.0

    /** 搜索的 bpm 上限 */
    val maxBpm: Double = 210.0

    /** 对数域 gaussian 先验的中心点，两边对称 */
    val priorCenterBpm: Double = 120.0

    /** 先验的宽度，单位是八度 */
    val priorWidthOctaves: Double = 0.9

    /**
     * @param limit 最多返回几个候选，按分数排序
     */
    fun candidates(envelope: FloatArray, limit: Int = 3): List<TempoCandidate> {
        val minLag = (60.0 / maxBpm * framesPerSecond).toInt()
        val maxLag = (60.0 / minBpm * framesPerSecond).toInt()
        // At 100 frames per second, minLag is 28 and maxLag is 109, so at least 138 frames are
        // needed.
        if (envelope.size <= maxLag + minLag || minLag <= 1) return emptyList()

        // 去直流
        val mean = envelope.sum() / envelope.size
        val centered = FloatArray(envelope.size) { envelope[it] - mean }

        val scores = DoubleArray(maxLag + 1)
        for (lag in minLag..maxLag) {
            var sum = 0f
            for (t in 0 until centered.size - lag) {
                sum += centered[t] * centered[t + lag]
            }
            // Dividing by the overlap count keeps long lags from being penalised for summing fewer
            // products.
            val normalized = sum.toDouble() / (centered.size - lag)
            scores[lag] = normalized * prior(lag)
        }

        val candidates = scores.copyOfRange(minLag, maxLag + 1)
        val baseline = candidates.median()
        // The 1e-9 floor stops a flat score curve from dividing by zero.
        val scale = max(1e-9, (candidates.maxOrNull() ?: 0.0) - baseline)

        val peaks = mutableListOf<TempoCandidate>()
        for (lag in (minLag + 1) until maxLag) {
            val c = scores[lag]
            // The test is strict on the left and non-strict on the right, so a two-lag plateau
            // gives one peak.
            if (c > scores[lag - 1] && c >= scores[lag + 1] && !(c <= baseline)) {
                val peakLag = parabolicPeak(scores[lag - 1], c, scores[lag + 1], lag.toDouble())
                val bpm = framesPerSecond * 60.0 / peakLag
                // Refinement can push an edge peak outside the bpm limits.
                if (bpm < minBpm || bpm > maxBpm) continue
                peaks += TempoCandidate(
                    bpm = bpm,
                    periodFrames = peakLag,
                    score = c,
                    sharpness = min(1.0, (c - baseline) / scale),
                )
            }
        }
        peaks.sortByDescending { it.score }
        // 去掉 bpm 相差不到 3% 的重复候选，只保留分数最高的
        val kept = mutableListOf<TempoCandidate>()
        for (candidate in peaks) {
            // The 3% gap is measured against the lower-scoring candidate's bpm.
            if (kept.none { abs(it.bpm - candidate.bpm) / candidate.bpm < 0.03 }) {
                kept += candidate
            }
            if (kept.size >= limit) break
        }
        return kept
    }

    private fun prior(lag: Int): Double {
        val bpm = 60.0 * framesPerSecond / lag
        val octaveOffset = log2(bpm / priorCenterBpm)
        // At 60 bpm the offset is -1 octave, so the weight is exp(-0.5 × (1/0.9)²) ≈ 0.54. At 120
        // bpm the weight is 1.
        return exp(-0.5 * (octaveOffset / priorWidthOctaves) * (octaveOffset / priorWidthOctaves))
    }

    private fun parabolicPeak(left: Double, center: Double, right: Double, position: Double): Double {
        val denominator = left - 2 * center + right
        if (abs(denominator) <= 1e-12) return position
        // This is the vertex of the parabola through the three points; for 1, 3, 2 it is +0.17.
        // Offsets beyond half a lag fall back to position.
        val offset = 0.5 * (left - right) / denominator
        return if (abs(offset) > 0.5) position else position + offset
    }

    private fun DoubleArray.median(): Double {
        if (isEmpty()) return 0.0
        val sorted = sorted()
        // For an even size this takes the upper of the two middle values.
        return sorted[sorted.size / 2]
    }
}
