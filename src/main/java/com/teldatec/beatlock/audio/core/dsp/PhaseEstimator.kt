/*
 * Finds the beat phase for a given period by scoring evenly spaced trial phases as combs over the
 * envelope. It then reports how far the winner stands above the average comb and above the best
 * rival at least a quarter period away. It also reports what share of the onsets fall near the
 * winner's grid.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/** Chooses a phase with competing comb classes, not an arbitrary first onset. */
class PhaseEstimator(private val framesPerSecond: Double) {
    private val toleranceSeconds = 0.060

    fun estimate(
        envelope: FloatArray,
        periodFrames: Double,
        onsets: List<Int>,
    ): PhaseEstimate? {
        // Needs a period above one frame and more than two periods of envelope.
        if (periodFrames <= 1.0 || envelope.size <= (2.0 * periodFrames).toInt()) return null
        // At least eight trial phases; otherwise the count follows the period rounded through
        // swiftRound.
        val phaseBins = maxOf(8, swiftRound(periodFrames).roundToLong().toInt())
        val phaseScores = DoubleArray(phaseBins)
        var bestScore = Double.NEGATIVE_INFINITY
        var bestPhase = 0.0
        var scoreSum = 0.0

        for (bin in 0 until phaseBins) {
            val startingPhase = periodFrames * bin / phaseBins
            var score = 0.0
            var position = startingPhase
            // Sums localMax readings at every beat position from the trial phase to the envelope
            // end; on ties the earliest phase is kept.
            while (position < envelope.size) {
                score += localMax(envelope, position)
                position += periodFrames
            }
            phaseScores[bin] = score
            scoreSum += score
            if (score > bestScore) {
                bestScore = score
                bestPhase = startingPhase
            }
        }

        val averageScore = scoreSum / phaseBins
        // Coverage compares the best comb with the average, falling back to 1.0 when every comb is
        // near zero.
        val coverage = if (averageScore > 1e-9) bestScore / averageScore else 1.0
        val separation = periodFrames / 4.0
        var runnerUp = 0.0
        for (bin in phaseScores.indices) {
            val raw = periodFrames * bin.toDouble() / phaseBins
            val distance = abs(raw - bestPhase)
            val circularDistance = min(distance, periodFrames - distance)
            // Distance wraps around the period, so bins near the end of the period count as close
            // to phase 0.
            if (circularDistance < separation) continue
            runnerUp = max(runnerUp, phaseScores[bin])
        }
        // With a best score of 10 and a runner-up of 6 the margin is 0.4.
        val margin = if (bestScore > 1e-9) max(0.0, (bestScore - runnerUp) / bestScore) else 0.0

        // At 100 frames per second the 60 ms tolerance is 6 frames.
        val tolerance = toleranceSeconds * framesPerSecond
        var matched = 0
        for (onset in onsets) {
            val offsetFromGrid = onset - bestPhase
            // The residual is the onset's offset from its nearest grid line.
            val beats = swiftRound(offsetFromGrid / periodFrames)
            val residual = offsetFromGrid - beats * periodFrames
            if (abs(residual) <= tolerance) matched += 1
        }
        // An empty onset list gives a ratio of 0.
        val matchedRatio = if (onsets.isEmpty()) 0.0 else matched.toDouble() / onsets.size

        return PhaseEstimate(
            phaseFrames = bestPhase,
            coverage = coverage,
            matchedRatio = matchedRatio,
            margin = margin,
        )
    }
}
