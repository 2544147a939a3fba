/*
 * Measures output latency on the current route by recording the microphone while the engine plays
 * a train of probe clicks. run rejects routes that cannot be measured this way and allows only one
 * run at a time. measure stops listen mode and the metronome, opens capture, and schedules the
 * clicks as soon as the first samples arrive. It then detects onsets, matches them to each click's
 * predicted audible time, and summarizes the offsets. Failures come out as calibration or
 * microphone exceptions.
 */
package com.teldatec.beatlock.audio

import android.media.AudioRecord
import android.util.Log
import com.teldatec.beatlock.audio.core.LatencyProbeMath
import com.teldatec.beatlock.audio.core.RouteCalibration
import com.teldatec.beatlock.audio.core.dsp.BeatTracker
import com.teldatec.beatlock.audio.core.dsp.OnsetDetector
import com.teldatec.beatlock.audio.core.dsp.OnsetPicker
import java.util.Locale
import kotlin.math.exp

/**
 * Closed-loop output-latency calibration for the CURRENT route.
 *
 * A train of test clicks is played through [MetronomeEngine.playProbe] and
 * recorded with the phone's microphone; the detected onsets are matched against
 * the clicks' audible times and the median offset is the result.
 *
 * Requires a route that supports closed-loop measurement (the phone's own
 * speaker). Any running listen mode is stopped for the run.
 */
class LatencyCalibrator(
    private val engine: MetronomeEngine,
    private val listen: ListenController
) {
    /** Guards [running]; only one calibration runs at a time. */
    private val lock = Any()

    /**
     * Read and written only while holding lock.
     */
    private var running = false

    /** Blocks while the test clicks are played and recorded. */
    fun run(route: RouteSnapshot): CalibrationResult {
        // The route check comes before the lock, so an unsupported route fails without ever
        // marking a run.
        if (!RouteCalibration.supportsClosedLoop(route.kind)) {
            throw CalibrationException(
                if (zh())
                    "现在从「${route.name}」出声，手机麦克风听不到测试音。自动校准要用手机外放；耳机请用 − / + 手动微调。"
                else
                    "Sound is going to \"${route.name}\", so the phone's microphone can't " +
                        "hear the test clicks. Auto-calibration needs the phone speaker; " +
                        "with headphones, use − / + to adjust by hand."
            )
        }
        // Check-and-set under the lock: a second concurrent caller fails at once instead of
        // waiting.
        synchronized(lock) {
            if (running) {
                throw CalibrationException(if (zh()) "校准正在进行" else "Calibration is already running")
            }
            running = true
        }
        // The finally clears the flag after success or any exception, so a failed run never blocks
        // later ones.
        try {
            return measure(route)
        } finally {
            synchronized(lock) { running = false }
        }
    }

    private fun measure(route: RouteSnapshot): CalibrationResult {
        // One owner at a time; listen mode is not restarted afterwards.
        listen.stop()
        // The metronome is stopped and not restarted; the engine is readied for the probe.
        engine.stop()
        engine.prepare()
        // The first component is the recorder and the second is its sample rate, which is used for
        // every buffer calculation below.
        val (recorder, sampleRate) = try {
            MicCapture.open(bufferSeconds = 1.0)
        } catch (_: SecurityException) {
            // Microphone permission is missing or was revoked.
            throw MicrophonePermissionException()
        }
        // The outer try releases the recorder on every exit, including a failure inside
        // startRecording.
        try {
            try {
                recorder.startRecording()
            } catch (e: IllegalStateException) {
                throw MicrophoneOpenException("startRecording: ${e.message}")
            }

            // CAPTURE_SECONDS is 0.35 + 8·0.30 + 1.0 = 3.75 s, which is 180000 samples at 48000
            // Hz.
            val buffer = FloatArray((sampleRate * CAPTURE_SECONDS).toInt())
            // At 48000 Hz this is 960 samples per read.
            val chunk = sampleRate * READ_CHUNK_MS / 1000
            var written = 0
            var captureStartMs: Double? = null
            // Scheduled times of the probe clicks, set once capture is running.
            var scheduledClickTimesMs = emptyList<Long>()

            // Each read is capped at the remaining space, so the final read never writes past the
            // buffer.
            while (written < buffer.size) {
                val read = recorder.read(
                    buffer, written, minOf(chunk, buffer.size - written),
                    AudioRecord.READ_BLOCKING
                )
                // A negative count is an error code; a zero count just loops again.
                if (read < 0) throw MicrophoneOpenException("AudioRecord.read returned $read")
                written += read

                // Runs once, at the first read that returns samples; the capture and the click
                // schedule are both fixed at that moment. The click is built at the engine's
                // sample rate because the engine plays it.
                if (captureStartMs == null && read > 0) {
                    // Capture start time, taken at the first samples read.
                    captureStartMs = MicCapture.captureStartMs(recorder, sampleRate, written.toLong())
                    // Start the click train once the recording is running.
                    scheduledClickTimesMs = engine.playProbe(
                        click = makeClick(engine.sampleRate),
                        delaySeconds = LEAD_IN_SECONDS,
                        intervalSeconds = INTERVAL_SECONDS,
                        clickCount = CLICK_COUNT
                    )
                }
            }
            recorder.stop()

            // Null only when no read returned any samples.
            val startMs = captureStartMs ?: throw CalibrationException(
                if (zh()) "校准期间没有采到任何音频" else "No audio was captured during calibration."
            )

            // Offsets are measured against the engine's predicted audible time for each click, not
            // against its scheduled time.
            val scheduledAudibleTimesMs = scheduledClickTimesMs.map(engine::audibleMsAt)
            // Only the samples actually written are analysed.
            val onsets = detectOnsets(buffer, written, sampleRate.toDouble(), startMs)
            // Entries are null for clicks with no onset inside the window, and the log prints
            // these as "-".
            val offsets = LatencyProbeMath.matchOffsets(
                expectedMs = scheduledAudibleTimesMs,
                observedMs = onsets,
                windowMs = MATCH_WINDOW_MS
            )
            val stats = LatencyProbeMath.summarize(offsets)
            // Diagnostic log; Locale.ROOT keeps '.' as the decimal separator.
            Log.i(
                TAG,
                "offsets ${
                    offsets.joinToString { it?.let { ms -> "%.1f".format(Locale.ROOT, ms) } ?: "-" }
                } median ${stats.medianMs} spread ${stats.spreadMs} " +
                    "onsets ${onsets.size} outLatency ${
                        "%.1f".format(Locale.ROOT, engine.outputLatencyMs)
                    }"
            )
            val median = stats.medianMs
            val spread = stats.spreadMs

            // For example, hearing 2 of 8 clicks fails even if a median exists.
            if (stats.heard < MIN_HEARD_FOR_CONFIDENCE || median == null || spread == null) {
                throw CalibrationException(
                    if (zh())
                        "只听到 ${stats.heard} 下测试音。请把音量调大、远离噪音后重试。"
                    else
                        "Heard only ${stats.heard} of the test clicks. Turn the volume up, move away from noise, and try again."
                )
            }

            // The median keeps one stray match from shifting the result.
            return CalibrationResult(
                offsetMs = median,
                sampleCount = stats.heard,
                spreadMs = spread,
                route = route
            )
        } finally {
            recorder.release()
        }
    }

    /**
     * Onset times, in ms on the same clock as [captureStartMs], picked from the
     * onset detector's per-hop totals over the recorded samples.
     */
    private fun detectOnsets(
        buffer: FloatArray,
        writtenSamples: Int,
        sampleRate: Double,
        captureStartMs: Double
    ): List<Double> {
        // Frames are 1024 samples long and step by 256, so at 48000 Hz and 180000 samples there
        // are 700 frames.
        val hopSize = OnsetDetector.HOP_SIZE
        val detector = OnsetDetector(sampleRate)
        val fluxes = ArrayList<Float>()
        var offset = 0
        // Any trailing samples too few to fill a full 1024-sample frame are ignored.
        while (offset + OnsetDetector.FFT_SIZE <= writtenSamples) {
            fluxes.add(detector.process(buffer, offset).total)
            offset += hopSize
        }
        // Frame rate is sampleRate / hop, which is 187.5 frames per second at 48000 Hz.
        val picker = OnsetPicker.standard(sampleRate / hopSize)
        // Peak frames are converted to ms and shifted by BeatTracker's onset
        // sample offset before landing on the clock.
        val msPerFrame = hopSize.toDouble() / sampleRate * 1000.0
        val offsetMs = BeatTracker.ONSET_SAMPLE_OFFSET / sampleRate * 1000.0
        return picker.pick(fluxes.toFloatArray()).map { frame ->
            captureStartMs + frame * msPerFrame + offsetMs
        }
    }

    companion object {
        /**
         * The last click starts 0.35 + 7·0.30 = 2.45 s after scheduling, leaving about 1.3 s of
         * tail in the capture.
         */
        private const val CLICK_COUNT = 8

        /** Delay before the first test click. */
        private const val LEAD_IN_SECONDS = 0.35
        private const val INTERVAL_SECONDS = 0.30

        /** Clicks matched inside this window of their prediction. */
        private const val MATCH_WINDOW_MS = 250.0

        private const val READ_CHUNK_MS = 20
        private const val TAG = "BeatLockCalibrate"

        /** Lead-in, the click train and a 1 s tail. */
        private const val CAPTURE_SECONDS: Double = LEAD_IN_SECONDS + CLICK_COUNT * INTERVAL_SECONDS + 1.0

        /** Fewer heard clicks than this fail the calibration. */
        private const val MIN_HEARD_FOR_CONFIDENCE: Int = 3

        /**
         * Only the language code is compared, so every Chinese regional locale gets the Chinese
         * messages.
         */
        private fun zh(): Boolean = Locale.getDefault().language == "zh"

        /** A short percussive click: 6 ms of seeded noise with an exponential decay. */
        fun makeClick(sampleRate: Int): FloatArray {
            // At 48000 Hz the click is 288 samples long.
            val length = (sampleRate * 0.006).toInt()
            // A fixed seed makes every call return an identical click.
            var state = 0x9E3779B97F4A7C15uL
            return FloatArray(length) { i ->
                state = state * 6364136223846793005u + 1442695040888963407u
                // The top 53 bits are divided by 2^53 to give [0, 1), then mapped to [-1, 1). The
                // envelope exp(-700·t)·0.85 falls to about 0.015·0.85 by 6 ms.
                val noise = ((state shr 11).toDouble() / (1uL shl 53).toDouble() * 2.0 - 1.0)
                (noise * exp(-i.toDouble() / sampleRate * 700.0) * 0.85).toFloat()
            }
        }
    }
}
