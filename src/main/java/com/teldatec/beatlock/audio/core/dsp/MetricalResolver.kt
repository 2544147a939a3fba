/*
 * Picks a beat period and phase from tempo seeds by trying each seed at five metrical multiples,
 * dropping near-duplicate periods and out-of-range tempos, and measuring every remaining period
 * against the envelope through the phase estimator. Measurements are scored by normalized
 * strength, grid evenness, onset hit rate and a log-tempo prior. The top scorer is then passed to
 * a correction step that may halve or double its period. The scored list stays readable in
 * lastCandidates after each resolve.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Chooses the metrical level among local alternatives (0.5T, 2/3T, 1T, 1.5T, 2T).
 *
 * Strength, grid evenness, onset hit rate and a log-tempo prior are combined,
 * so the score is a bounded multiplicative vote.
 */
class MetricalResolver(
    private val framesPerSecond: Double,
    private val minBpm: Double,
    private val maxBpm: Double,
    private val priorCenterBpm: Double,
    private val priorWidthOctaves: Double,
) {
    /**
     * Scored candidates from the most recent resolve that got past its early returns; an early
     * null return leaves the previous list in place, and it is empty until the first such resolve.
     */
    var lastCandidates: List<GridQuality> = emptyList()
        private set

    /**
     * Ratios applied to each seed period; 0.5 and 2.0 double or halve the tempo, while 2/3 and 1.5
     * scale it by 1.5 and 2/3.
     */
    private val multipliers = doubleArrayOf(0.5, 2.0 / 3.0, 1.0, 1.5, 2.0)

    fun resolve(
        candidates: List<TempoCandidate>,
        envelope: FloatArray,
        phaseEnvelope: FloatArray,
        onsets: List<Int>,
        phaseEstimator: PhaseEstimator,
    ): GridQuality? {
        if (candidates.isEmpty()) return null

        val periods = ArrayList<Double>()
        for (seed in candidates) {
            for (multiplier in multipliers) {
                val candidatePeriod = seed.periodFrames * multiplier
                // With 100 frames per second a 50-frame period gives 6000 / 50 = 120 BPM; periods
                // outside minBpm..maxBpm are skipped.
                val bpm = 60.0 * framesPerSecond / candidatePeriod
                if (bpm < minBpm || bpm > maxBpm) continue
                var unique = true
                for (existing in periods) {
                    // A period within 3% of one already kept is a duplicate: 41 against a kept 40
                    // differs by 1/41, about 2.4%, and is dropped, so the first seed to reach a
                    // period decides its value.
                    if (abs(existing - candidatePeriod) / candidatePeriod < 0.03) unique = false
                }
                if (unique) periods.add(candidatePeriod)
            }
        }

        // Periods that the phase estimator or measure rejects, such as an envelope under two
        // periods long or fewer than four beats, drop out here.
        val measurements = periods.mapNotNull {
            measure(it, envelope, phaseEnvelope, onsets, phaseEstimator)
        }
        // Keeps periods whose grid matches at least 15% of onsets; if none do, every measurement
        // is kept instead of returning nothing.
        val grounded = measurements.filter { it.hitRate >= 0.15 }
            .ifEmpty { measurements }
        if (grounded.isEmpty()) return null

        val maxStrength = grounded.maxOf { it.rawStrength }
        // Strength is normalized by this maximum, so an envelope with no energy on any grid ends
        // the resolve here.
        if (maxStrength <= 1e-9) return null
        lastCandidates = grounded.map { measurement ->
            val normalizedStrength = measurement.rawStrength / maxStrength
            val bpm = 60.0 * framesPerSecond / measurement.period
            // The prior is a Gaussian in octave distance from priorCenterBpm, so a distance equal
            // to priorWidthOctaves gives exp(-0.5), about 0.61.
            val octaveDistance = log2(bpm / priorCenterBpm)
            val prior = kotlin.math.exp(
                -0.5 * (octaveDistance / priorWidthOctaves) * (octaveDistance / priorWidthOctaves)
            )
            // The exponents sum to 1, so with every factor in 0..1 the score is a weighted
            // geometric mean in that range; the 0.0001 floor keeps one zero factor from wiping out
            // the others.
            val score = max(0.0001, normalizedStrength).pow(0.40) *
                max(0.0001, measurement.evenness).pow(0.32) *
                max(0.0001, measurement.hitRate).pow(0.06) *
                max(0.0001, prior).pow(0.22)
            GridQuality(
                periodFrames = measurement.period,
                phaseFrames = measurement.phase,
                strength = normalizedStrength,
                evenness = measurement.evenness,
                hitRate = measurement.hitRate,
                margin = measurement.margin,
                score = score,
            )
        }
        val best = lastCandidates.maxByOrNull { it.score } ?: return null
        // The top score is only a starting point: the returned grid may sit at half or double its
        // period and then carries remeasured values with no score.
        return correctMetricalLevel(
            initial = best,
            envelope = envelope,
            phaseEnvelope = phaseEnvelope,
            onsets = onsets,
            phaseEstimator = phaseEstimator,
        )
    }

    /**
     * Halves or doubles the period, at most twice, when midpoint energy or beat alternation
     * points to another metrical level.
     */
    private fun correctMetricalLevel(
        initial: GridQuality,
        envelope: FloatArray,
        phaseEnvelope: FloatArray,
        onsets: List<Int>,
        phaseEstimator: PhaseEstimator,
    ): GridQuality {
        var current = initial
        // Each pass either changes the level or returns, so at most two halvings or doublings
        // happen in total.
        repeat(2) {
            val midpointRatio = ratioAtMidpoints(current.periodFrames, current.phaseFrames, envelope)
            val alternatingRatio = alternationRatio(current.periodFrames, current.phaseFrames, envelope)
            current = when {
                // Offbeat peaks more than 60% as strong as on-beat peaks suggest the beat is twice
                // as fast.
                midpointRatio > 0.60 -> {
                    val half = current.periodFrames / 2
                    val halfCandidate = remeasure(
                        half, envelope, phaseEnvelope, onsets, phaseEstimator,
                    ) ?: return current
                    // A halved grid must keep at least 85% of the current evenness; with evenness
                    // 0.8 the half needs 0.68 or more, otherwise the current grid is returned.
                    if (halfCandidate.evenness < current.evenness * 0.85) return current
                    halfCandidate
                }
                // Checked only when halving did not trigger: alternate beats under 55% of the
                // stronger ones suggest the pulse is half as fast.
                alternatingRatio < 0.55 -> remeasure(
                    current.periodFrames * 2, envelope, phaseEnvelope, onsets, phaseEstimator,
                ) ?: return current
                else -> return current
            }
        }
        return current
    }

    /**
     * Compares squared peak energy halfway between beats with that on the beats; silent beats give
     * 0, which never triggers halving.
     */
    private fun ratioAtMidpoints(period: Double, phase: Double, envelope: FloatArray): Double {
        val downbeat = sampleMean(phase, period, envelope)
        val middle = sampleMean(phase + period / 2.0, period, envelope)
        if (downbeat <= 1e-9) return 0.0
        return middle / downbeat
    }

    /**
     * Ratio of the weaker to the stronger of the alternating beat positions on the doubled grid.
     * Low values mean the beats alternate between accented and unaccented.
     */
    private fun alternationRatio(period: Double, phase: Double, envelope: FloatArray): Double {
        val doubled = period * 2.0
        val even = sampleMean(phase, doubled, envelope)
        val odd = sampleMean(phase + period, doubled, envelope)
        val strongest = max(even, odd)
        // A silent grid reports 1.0, which never triggers doubling.
        if (strongest <= 1e-9) return 1.0
        return minOf(even, odd) / strongest
    }

    /**
     * Averages squared localMax readings from start onward at the given step, with start clamped
     * to 0; squaring lets strong peaks dominate, and a non-positive step or a start past the end
     * yields 0.
     */
    private fun sampleMean(start: Double, step: Double, envelope: FloatArray): Double {
        if (step <= 0.0) return 0.0
        var time = max(0.0, start)
        var total = 0.0
        var count = 0
        while (time < envelope.size) {
            val sample = localMax(envelope, time).toDouble()
            total += sample * sample
            count += 1
            time += step
        }
        return if (count > 0) total / count else 0.0
    }

    private fun remeasure(
        period: Double,
        envelope: FloatArray,
        phaseEnvelope: FloatArray,
        onsets: List<Int>,
        phaseEstimator: PhaseEstimator,
    ): GridQuality? {
        // This repeats the seed tempo filter, so halving or doubling never leaves the BPM range.
        val bpm = 60.0 * framesPerSecond / period
        if (bpm < minBpm || bpm > maxBpm) return null
        val measured = measure(period, envelope, phaseEnvelope, onsets, phaseEstimator)
            ?: return null
        // Strength here is the unnormalized mean and the score is zero, as this result is not
        // ranked against other candidates.
        return GridQuality(
            periodFrames = measured.period,
            phaseFrames = measured.phase,
            strength = measured.rawStrength,
            evenness = measured.evenness,
            hitRate = measured.hitRate,
            margin = measured.margin,
            score = 0.0,
        )
    }

    private fun measure(
        period: Double, envelope: FloatArray, phaseEnvelope: FloatArray,
        onsets: List<Int>, phaseEstimator: PhaseEstimator,
    ): RawMeasurement? {
        // Phase comes from phaseEnvelope, while strength and evenness are read from envelope along
        // that phase's grid.
        val estimate = phaseEstimator.estimate(phaseEnvelope, period, onsets) ?: return null
        val samples = ArrayList<Double>()
        var time = estimate.phaseFrames
        while (time < envelope.size) {
            samples.add(localMax(envelope, time).toDouble())
            time += period
        }
        // Fewer than four beats is too little to judge evenness.
        if (samples.size < 4) return null
        val mean = samples.sum() / samples.size
        if (mean <= 1e-9) return null
        var variance = 0.0
        for (sample in samples) {
            val centered = sample - mean
            variance += centered * centered
        }
        // Normalize around 80% relative deviation.
        val coefficient = sqrt(variance / samples.size) / mean
        // A coefficient of variation of 0.2 gives evenness 0.75; 0.8 or more gives 0.
        val evenness = min(1.0, max(0.0, 1.0 - coefficient / 0.80))
        return RawMeasurement(
            period = period,
            phase = estimate.phaseFrames,
            rawStrength = mean,
            evenness = evenness,
            hitRate = estimate.matchedRatio,
            margin = estimate.margin,
        )
    }

    /**
     * Per-period values before strength is normalized across candidates.
     */
    private class RawMeasurement(
        val period: Double,
        val phase: Double,
        val rawStrength: Double,
        val evenness: Double,
        val hitRate: Double,
        val margin: Double,
    )
}
