/*
 * Runs one microphone tempo-listening session at a time. `start` opens and starts an `AudioRecord`
 * under `lock`, bumps `session`, and spawns a thread running `runLoop`. That loop reads 40 ms
 * blocks into `BeatTracker` and evaluates it at most every 100 ms, reporting each snapshot through
 * `onStatus` along with the level of the audio since the last evaluation. When the tracker reports
 * `LOCKED` or `FAILED`, the loop first ends the session through `finishSession`. On a lock it then
 * applies the tempo and, if follow was requested, starts the metronome aligned to the predicted
 * next beat. Every start or stop increments `session`, and that change alone makes an older loop
 * exit without touching the engine.
 */
package com.teldatec.beatlock.audio

import android.media.AudioRecord
import android.util.Log
import com.teldatec.beatlock.audio.core.EngineConfig
import com.teldatec.beatlock.audio.core.dsp.BeatEstimate
import com.teldatec.beatlock.audio.core.dsp.BeatTracker
import com.teldatec.beatlock.audio.core.dsp.ListenPhase
import com.teldatec.beatlock.audio.core.dsp.ListenSnapshot
import java.util.Locale
import kotlin.math.log10
import kotlin.math.max

/**
 * The tempo-listening loop: records from the microphone, feeds the stream to
 * [BeatTracker] on its own thread, and on lock sets the metronome's tempo and,
 * when asked to follow, starts it on the detected beat grid.
 */
class ListenController(
  private val engine: MetronomeEngine,
  /** Route latency correction (ms) for the current play route. Shifts the handoff
   * beat earlier so the first click lands on the grid when heard out the speaker. */
  private val correctionMs: () -> Double,
) {
  /** Status updates from the listening loop. */
  var onStatus: ((ListenStatus) -> Unit)? = null

  /** Failures of the listening loop. */
  var onFailure: ((String, Throwable) -> Unit)? = null

  /**
   * Guards `record`, `thread` and `session` changes; `start`, `stop` and `finishSession` all take
   * it, so a stop cannot interleave with the loop deciding whether it still owns the session.
   */
  private val lock = Any()
  /**
   * Non-null exactly while a session is active; `listening` reads it, and `stopLocked` treats null
   * as already stopped.
   */
  private var record: AudioRecord? = null
  /**
   * The active loop's thread; it is cleared on stop but never joined, so an old loop may still be
   * finishing its last read when a new session starts.
   */
  private var thread: Thread? = null

  /** Bumped on every start and stop: a session's loop exits once it is superseded. */
  @Volatile private var session = 0

  /** The active session's follow intent, read by the DSP thread when it locks. */
  @Volatile private var follow = false

  val listening: Boolean
    get() = synchronized(lock) { record != null }

  /**
   * Start a listening session, stopping any previous one and a running metronome.
   * @throws MicrophonePermissionException when RECORD_AUDIO has not been granted.
   * @throws MicrophoneOpenException        when no usable input format could be opened.
   */
  fun start(follow: Boolean) {
    engine.prepare()
    synchronized(lock) {
      // Bumps `session` if a session was running, so that loop exits before the new one is
      // created.
      stopLocked()
      if (engine.isTransportRunning) engine.stop()
      // Written before the thread starts, so the new loop reads this session's intent when it
      // locks.
      this.follow = follow
      // A `SecurityException` from opening becomes `MicrophonePermissionException`; a
      // `MicrophoneOpenException` from `MicCapture` passes straight through.
      val (audioRecord, sampleRate) =
        try {
          MicCapture.open(RECORD_BUFFER_SECONDS)
        } catch (_: SecurityException) {
          throw MicrophonePermissionException()
        }
      try {
        audioRecord.startRecording()
      } catch (e: IllegalStateException) {
        // Released here because it was never stored in `record` and no loop owns it yet.
        audioRecord.release()
        throw MicrophoneOpenException("startRecording: ${e.message}")
      }
      if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        audioRecord.release()
        throw MicrophoneOpenException("not recording after start")
      }
      // `record` is stored and `session` bumped only once recording is confirmed, so a failed
      // start leaves the controller stopped.
      record = audioRecord
      session += 1
      // Captured for the thread: if this makes `session` 3, the loop runs while `session == 3`,
      // and any later start or stop makes it 4.
      val mySession = session
      thread =
        Thread({ runLoop(audioRecord, sampleRate, mySession) }, "BeatLockListen").apply {
          priority = 9
          start()
        }
      Log.i(TAG, "listening at ${sampleRate} Hz")
    }
  }

  /** End the session. Never throws; idempotent. */
  fun stop() {
    synchronized(lock) { stopLocked() }
  }

  private fun stopLocked() {
    // Returns without bumping when nothing is recording, so repeated `stop` calls do nothing.
    val audioRecord = record ?: return
    session += 1 // the loop sees the bump and exits without touching the engine
    record = null
    thread = null
    try {
      // Only stopped here; release is left to the loop thread's `finally` block, which owns the
      // record for its whole read cycle.
      audioRecord.stop()
    } catch (_: IllegalStateException) {
      // Not recording; nothing to stop.
    }
    Log.i(TAG, "listening stopped")
  }

  private fun runLoop(audioRecord: AudioRecord, sampleRate: Int, mySession: Int) {
    val tracker = BeatTracker(sampleRate.toDouble())
    // At 48 kHz this is 48000 × 40 / 1000 = 1920 frames; at 44.1 kHz it is 1764.
    val chunkFrames = sampleRate * READ_CHUNK_MS / 1000
    val chunk = FloatArray(chunkFrames)
    var anchored = false
    var lastEvalMs = 0.0
    var framesSinceEval = 0
    var sumSquares = 0.0
    // The loudest evaluated level of the whole session, never reset between evaluations.
    var peakDb = SILENCE_DB
    try {
      while (session == mySession) {
        val read =
          audioRecord.read(chunk, 0, chunk.size, AudioRecord.READ_BLOCKING)
        // Rechecked after the blocking read, because a stop can arrive while `read` is waiting; a
        // superseded loop then feeds nothing more.
        if (session != mySession) break
        // A negative count is an `AudioRecord` error code; throwing it routes to the catch, which
        // tears down and reports only if the session is still current.
        if (read < 0) throw IllegalStateException("AudioRecord.read returned $read")
        if (read == 0) continue
        if (!anchored) {
          // Anchor the tracker's clock to the capture time of the first block.
          tracker.reset(MicCapture.captureStartMs(audioRecord, sampleRate, read.toLong()))
          anchored = true
        }
        tracker.append(chunk, read)
        // Sum of squares for the level, accumulated across every block read since the last
        // evaluation.
        for (i in 0 until read) sumSquares += chunk[i].toDouble() * chunk[i]
        framesSinceEval += read

        val now = nowMs()
        // Blocks keep accumulating between evaluations; with 40 ms reads and a 100 ms interval,
        // one evaluation usually covers about three blocks.
        if (now - lastEvalMs < EVALUATE_INTERVAL_MS) continue
        val snapshot = tracker.evaluate(now)
        val levelDb =
          if (framesSinceEval > 0) {
            // Mean power in dB; the 1e-12 keeps `log10` finite on silence, and the floor is −120.
            // For example, a full-scale sine has mean square 0.5, which gives about −3 dB.
            max(SILENCE_DB, 10.0 * log10(sumSquares / framesSinceEval + 1e-12))
          } else SILENCE_DB
        peakDb = max(peakDb, levelDb)
        val terminal =
          snapshot.phase == ListenPhase.LOCKED || snapshot.phase == ListenPhase.FAILED
        if (terminal) {
          // End the session BEFORE touching the engine. A superseded session means the
          // user already moved on — do nothing.
          if (!finishSession(mySession)) break
          val estimate = snapshot.estimate
          if (snapshot.phase == ListenPhase.LOCKED && estimate != null) {
            // The tempo is applied on every lock; only the aligned start depends on `follow`.
            applyTempo(estimate.bpm)
            if (follow) handOff(estimate.nextBeatHostMs)
          }
        }
        // The terminal snapshot is emitted after the engine is updated, so listeners see `LOCKED`
        // with the tempo already set.
        emit(snapshot, levelDb, peakDb)
        if (terminal) break
        // Accumulators reset only after an evaluation, not on passes skipped by the interval
        // check.
        lastEvalMs = now
        sumSquares = 0.0
        framesSinceEval = 0
      }
    } catch (e: Throwable) {
      // Tear the session down first, then report.
      if (finishSession(mySession)) {
        Log.e(TAG, "listen failed", e)
        onFailure?.invoke("listenDsp", e)
      }
    } finally {
      // Runs on every exit path, so the loop thread is the one that releases the record.
      audioRecord.release()
    }
  }

  /** @return true when this session is still the active one and was torn down. */
  private fun finishSession(mySession: Int): Boolean {
    // The check and the teardown share one lock, so exactly one of a racing `stop` or loop finish
    // wins.
    synchronized(lock) {
      if (session != mySession) return false
      stopLocked()
      return true
    }
  }

  /** Only the tempo changes; the rest of the config is kept. */
  private fun applyTempo(pulsesPerMinute: Double) {
    // The estimate's `bpm` is passed as a pulse rate and converted through the current config.
    val config = engine.currentConfig
    engine.setConfig(config.copy(bpm = config.bpmForPulsesPerMinute(pulsesPerMinute)), "listenLock")
  }

  /**
   * Example: next beat at host 5000 ms with a 30 ms correction starts the engine aligned to 4970
   * ms. Failures go to `engine.reportStartFailure`, since the session has already ended.
   */
  private fun handOff(nextBeatHostMs: Double) {
    // Subtract the route correction so both the mic clock
    // and the speaker clock read the same audibly-aligned instants.
    val correctionMs = this.correctionMs()
    try {
      val startAlignedMs = engine.startAligned(nextBeatHostMs - correctionMs)
      Log.i(
        TAG,
        "handoff: correction ${"%.1f".format(Locale.ROOT, correctionMs)} ms, " +
          "first beat in ${"%.0f".format(Locale.ROOT, startAlignedMs - nowMs())} ms",
      )
    } catch (e: Throwable) {
      engine.reportStartFailure("listenHandoff", e)
    }
  }

  private fun emit(snapshot: ListenSnapshot, levelDb: Double, peakDb: Double) {
    // Estimate fields are null and alternates are empty while the tracker has no estimate.
    onStatus?.invoke(
      ListenStatus(
        phase = snapshot.phase.wire,
        elapsedSeconds = snapshot.elapsedSeconds,
        bpm = snapshot.estimate?.bpm,
        confidence = snapshot.estimate?.confidence,
        alternateBpms = snapshot.estimate?.alternateBpms ?: emptyList(),
        nextBeatHostMs = snapshot.estimate?.nextBeatHostMs,
        levelDb = levelDb,
        peakDb = peakDb,
      ),
    )
  }

  /**
   * Same `nanoTime` millisecond domain as `MicCapture.captureStartMs`, so tracker times and `now`
   * can be compared.
   */
  private fun nowMs(): Double = System.nanoTime() / 1_000_000.0

  private companion object {
    const val TAG = "BeatLockListen"

    /** Evaluation cadence. */
    const val EVALUATE_INTERVAL_MS = 100.0

    /** Read granularity. */
    const val READ_CHUNK_MS = 40

    /** Microphone buffer length. */
    const val RECORD_BUFFER_SECONDS = 1.0

    /**
     * Floor for reported levels, and the starting value of `peakDb`.
     */
    const val SILENCE_DB = -120.0
  }
}
