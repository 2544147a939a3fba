/*
 * Opens a mono float microphone `AudioRecord`, trying 48 kHz and then 44.1 kHz. It also computes a
 * `nanoTime`-domain time for captured audio so `ListenController` can anchor `BeatTracker`'s
 * clock. The timestamp path uses the record's own frame position, and the read-based estimate is
 * logged against it.
 */
package com.teldatec.beatlock.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.util.Log
import java.util.Locale
import kotlin.math.max

/**
 * Opening the microphone stream for tempo listening.
 */
object MicCapture {
  /** Capture rates to try, in order of preference. */
  private val SAMPLE_RATES = intArrayOf(48_000, 44_100)

  /** @return the built record and the rate it actually runs at. */
  fun open(bufferSeconds: Double): Pair<AudioRecord, Int> {
    for (rate in SAMPLE_RATES) {
      val minBuffer =
        AudioRecord.getMinBufferSize(
          rate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_FLOAT,
        )
      // A non-positive size marks this rate and format as unusable, so the next rate is tried.
      if (minBuffer <= 0) continue
      // At 48 kHz and 1 s this is 48000 frames × 4 bytes = 192000 bytes; the larger of this and
      // the minimum is requested.
      val wanted = (rate * bufferSeconds).toInt() * Float.SIZE_BYTES
      val record =
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          rate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_FLOAT,
          max(minBuffer, wanted),
        )
      // Returns the record's reported rate, not the requested one.
      if (record.state == AudioRecord.STATE_INITIALIZED) return record to record.sampleRate
      record.release()
    }
    throw MicrophoneOpenException("no supported input format")
  }

  /**
   * Time (ms, `nanoTime` domain) of an input block's FIRST frame. Uses the
   * record's `getTimestamp` when available, otherwise falls back to the time
   * of the read minus the frames read.
   */
  fun captureStartMs(record: AudioRecord, sampleRate: Int, framesRead: Long): Double {
    val nowNs = System.nanoTime()
    // Example: 1920 frames read at 48 kHz puts the block start 40 ms before now.
    val fallback = nowNs / 1_000_000.0 - framesRead * 1000.0 / sampleRate
    val stamp = AudioTimestamp()
    if (record.getTimestamp(stamp, AudioTimestamp.TIMEBASE_MONOTONIC) != AudioRecord.SUCCESS) {
      Log.i(TAG, "capture anchor: no timestamp, read-based")
      return fallback
    }
    // Backs up from the timestamped frame to stream frame 0; that equals the block's first frame
    // only for the first read, which is how `ListenController` calls it.
    val anchored = stamp.nanoTime / 1_000_000.0 - stamp.framePosition * 1000.0 / sampleRate
    Log.i(
      TAG,
      "capture anchor: timestamp (read-based − timestamp = " +
        "${"%.1f".format(Locale.ROOT, fallback - anchored)} ms)",
    )
    return anchored
  }

  private const val TAG = "BeatLockMic"
}
