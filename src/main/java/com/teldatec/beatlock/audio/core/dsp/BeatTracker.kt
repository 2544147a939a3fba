/*
 * Buffers captured PCM and turns it into two onset envelopes, one frame per 256-sample hop. Each
 * evaluate call picks onsets, ranks tempo candidates, resolves a metrical grid and maps its phase
 * into host time. reset sets the host time origin. append accepts any chunk size, and evaluate
 * works on whatever envelope is held. Only the latest 8.5 s of frames are kept, and the origin
 * moves forward as frames are dropped.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The audio heart of BeatLock: onset detection plus metrical resolution.
 * Feed it the captured PCM; it produces a [BeatEstimate] in host time once it
 * can lock, or reports the current state while it can't.
 */
class BeatTracker(private val sampleRate: Double) {

    companion object {
        private const val TIMEOUT_SECONDS = 8.0
        private const val EARLIEST_LOCK_SECONDS = 3.0
        private const val WARMUP_SECONDS = 1.5
        /**
         * LOCKED needs this confidence and at least 3 s of audio. Between 1.5 s and 3 s the phase
         * stays CANDIDATE even with a strong estimate.
         */
        private const val LOCK_CONFIDENCE = 0.62
        // Samples added to a frame's start when converting onset frames to host time.
        val ONSET_SAMPLE_OFFSET = 896
        private const val MAX_ENVELOPE_SECONDS = 8.5
    }

    /**
     * Envelope frame rate: at 48000 Hz this is 187.5, so the 8.5 s cap keeps 1593 frames.
     */
    private val framesPerSecond = sampleRate / OnsetDetector.HOP_SIZE
    private val detector = OnsetDetector(sampleRate)
    private val picker = OnsetPicker.standard(framesPerSecond)
    private val tempoEstimator = TempoEstimator(framesPerSecond)
    private val phaseEstimator = PhaseEstimator(framesPerSecond)
    private val metricalResolver = MetricalResolver(
        framesPerSecond, tempoEstimator.minBpm, tempoEstimator.maxBpm,
        tempoEstimator.priorCenterBpm, tempoEstimator.priorWidthOctaves,
    )
    /** Candidate grids from the last resolve, exposed for diagnostics. */
    val lastCandidateTable: List<GridQuality> get() = metricalResolver.lastCandidates

    private val maxFrames = (framesPerSecond * MAX_ENVELOPE_SECONDS).toInt()
    private val envelope = FloatList(maxFrames + 64)
    private val phaseEnvelope = FloatList(maxFrames + 64)
    private val pending = FloatList(4096)
    /**
     * Holds the last eight resolved tempi for stabilityScore.
     */
    private val recentBpms = ArrayList<Double>()

    private var streamStartHostMs = 0.0
    private var totalFramesProduced = 0
    var latestEstimate: BeatEstimate? = null
        private set
    var phase: ListenPhase = ListenPhase.WARMUP
        private set

    /**
     * Every phase is measured from streamStartHostMs, so it should be the host time of the first
     * sample appended after this call.
     */
    fun reset(streamStartHostMs: Double) {
        this.streamStartHostMs = streamStartHostMs
        detector.reset()
        envelope.clear()
        phaseEnvelope.clear()
        pending.clear()
        recentBpms.clear()
        totalFramesProduced = 0
        phase = ListenPhase.WARMUP
        latestEstimate = null
    }

    fun append(samples: FloatArray, count: Int = samples.size) {
        pending.addAll(samples, count)
        var consumed = 0
        // 1024-sample frames, advancing 256 samples per frame.
        while (pending.size - consumed >= OnsetDetector.FFT_SIZE) {
            val result = detector.process(pending.data, consumed)
            envelope.add(result.total)
            // The phase envelope is the low band plus 12% of the total: low 0.5 with total 1.0
            // gives 0.62.
            phaseEnvelope.add(result.low + result.total * 0.12f)
            totalFramesProduced += 1
            consumed += OnsetDetector.HOP_SIZE
        }
        // Windows overlap, so only whole hops are dropped. For example, 2000 pending samples yield
        // 4 frames, at starts 0, 256, 512 and 768, and keep the last 976 samples.
        if (consumed > 0) pending.removeFirst(consumed)
        if (envelope.size > maxFrames) {
            val excess = envelope.size - maxFrames
            envelope.removeFirst(excess)
            phaseEnvelope.removeFirst(minOf(excess, phaseEnvelope.size))
            // Moves the origin forward by the dropped frames' duration, so frame 0 of the trimmed
            // envelope still maps to the right host time. At 48000 Hz this is 5.333 ms per frame.
            streamStartHostMs += excess.toDouble() * OnsetDetector.HOP_SIZE / sampleRate * 1000
        }
    }

    /**
     * Counts every frame since reset, not just those still held, so the time limits keep advancing
     * after trimming.
     */
    val elapsedSeconds: Double
        get() = totalFramesProduced.toDouble() * OnsetDetector.HOP_SIZE / sampleRate

    fun evaluate(nowHostMs: Double): ListenSnapshot {
        val elapsed = elapsedSeconds
        // During warm-up nothing is computed, and latestEstimate keeps its previous value.
        if (elapsed < WARMUP_SECONDS) {
            phase = ListenPhase.WARMUP
            return ListenSnapshot(ListenPhase.WARMUP, elapsed, null)
        }
        val estimate = computeEstimate(nowHostMs)
        latestEstimate = estimate
        phase = when {
            estimate != null && estimate.confidence >= LOCK_CONFIDENCE && elapsed >= EARLIEST_LOCK_SECONDS ->
                ListenPhase.LOCKED
            // A missing or weak estimate is EXTENDING from 3 s and FAILED only from 8 s.
            elapsed >= TIMEOUT_SECONDS -> ListenPhase.FAILED
            elapsed >= EARLIEST_LOCK_SECONDS -> ListenPhase.EXTENDING
            else -> ListenPhase.CANDIDATE
        }
        return ListenSnapshot(phase, elapsed, estimate)
    }

    private fun computeEstimate(nowHostMs: Double): BeatEstimate? {
        // No estimate is attempted with fewer than 33 frames.
        if (envelope.size <= 32) return null
        val env = envelope.toArray()
        val phaseEnv = phaseEnvelope.toArray()
        val onsets = picker.pick(env)
        // Top three tempo candidates.
        val candidates = tempoEstimator.candidates(env, 3)
        if (candidates.isEmpty()) return null
        val best = metricalResolver.resolve(candidates, env, phaseEnv, onsets, phaseEstimator) ?: return null

        // At 187.5 frames per second, a period of 93.75 frames gives 120 BPM.
        val bpm = 60.0 * framesPerSecond / best.periodFrames
        recentBpms.add(bpm)
        // Tempi are recorded only when a grid resolves, so stability reflects successful
        // evaluations only.
        if (recentBpms.size > 8) recentBpms.removeAt(0)
        val confidence = combineConfidence(best.evenness, best.strength, best.hitRate, best.margin)

        val msPerOnsetFrame = OnsetDetector.HOP_SIZE / sampleRate * 1000
        val onsetOffsetMs = ONSET_SAMPLE_OFFSET.toDouble() / sampleRate * 1000
        val phaseHostMs = streamStartHostMs + best.phaseFrames * msPerOnsetFrame + onsetOffsetMs
        val beatIntervalMs = 60_000.0 / bpm
        val ticksSince = floor((nowHostMs - phaseHostMs) / beatIntervalMs)
        // With phase 1000, interval 500 and now 2200, ticksSince is 2, so the next beat is 2500.
        // If now is before the phase, the max returns phaseHostMs itself.
        val nextBeatHostMs = phaseHostMs + maxOf(0.0, ticksSince + 1) * beatIntervalMs

        return BeatEstimate(
            bpm = bpm,
            beatIntervalMs = beatIntervalMs,
            phaseHostMs = phaseHostMs,
            nextBeatHostMs = nextBeatHostMs,
            confidence = confidence,
            alternateBpms = alternates(bpm, candidates),
        )
    }

    private fun combineConfidence(
        evenness: Double, strength: Double, matchedRatio: Double, phaseMargin: Double,
    ): Double {
        val stability = stabilityScore()
        val score = phaseMargin / 0.35
        // The weights sum to 1. Each factor is floored at 0.0001 so ln stays finite, and a phase
        // margin of 0.35 or more counts as full.
        val logScore = 0.3 * ln(max(0.0001, minOf(1.0, maxOf(0.0, score)))) +
            0.26 * ln(max(0.0001, evenness)) +
            0.18 * ln(max(0.0001, strength)) +
            0.14 * ln(max(0.0001, matchedRatio)) +
            0.12 * ln(max(0.0001, stability))
        return minOf(1.0, maxOf(0.0, exp(logScore)))
    }

    private fun stabilityScore(): Double {
        // Below three tempi, a neutral 0.6 is used.
        if (recentBpms.size < 3) return 0.6
        val mean = recentBpms.sum() / recentBpms.size
        if (mean <= 0) return 0.0
        var sumOfSquare = 0.0
        for (value in recentBpms) sumOfSquare += (value - mean) * (value - mean)
        val deviation = sqrt(sumOfSquare / recentBpms.size)
        val relative = deviation / mean
        // Relative deviation of 1% or less scores 1, 3% scores 0.5, and 5% or more scores 0.
        return minOf(1.0, maxOf(0.0, 1 - (relative - 0.01) / 0.04))
    }

    private fun alternates(bpm: Double, candidates: List<TempoCandidate>): List<Double> {
        val result = ArrayList<Double>()
        if (bpm / 2 >= tempoEstimator.minBpm) result.add(bpm / 2)
        if (bpm * 2 <= tempoEstimator.maxBpm) result.add(bpm * 2)
        // The first candidate is skipped. Later ones are added unless they fall within 3% of a
        // listed tempo, so 61 next to a half-tempo of 60 is dropped.
        for (candidate in candidates.drop(1)) {
            if (result.none { abs(it - candidate.bpm) / candidate.bpm < 0.03 }) result.add(candidate.bpm)
        }
        return result
    }
}
