/*
 * The microphone device for the example host, in place of Robolectric's AudioRecord shadow, whose
 * getTimestamp answers success with a zero time. Frames come no faster than the wall clock, from
 * [source] (set by the host's `mic` line), and getTimestamp reports the last frame read and when
 * it was captured, as a phone does. Like a phone, it refuses to set up a record for an app without
 * the microphone permission.
 */
package com.teldatec.beatlock.example

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(AudioRecord::class)
class HostMicrophone {
  @RealObject lateinit var record: AudioRecord
  private var hear: ((Long) -> Float)? = null
  private var startNs = 0L
  private var position = 0L

  @Implementation
  fun native_setup(
    audiorecordThis: Any?, attributes: Any?, sampleRate: IntArray, channelMask: Int, channelIndexMask: Int, audioFormat: Int,
    buffSizeInBytes: Int, sessionId: IntArray, attributionSource: Parcel, nativeRecordInJavaObj: Long, maxSharedAudioHistoryMs: Int, halInputFlags: Int,
  ): Int {
    val granted = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (!granted) throw SecurityException("Permission Denial: recording audio requires ${Manifest.permission.RECORD_AUDIO}")
    return AudioRecord.SUCCESS
  }

  @Implementation
  fun native_read_in_float_array(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
    val hear = hear ?: source(record.sampleRate).also { hear = it; startNs = System.nanoTime() }
    val sleepMs = (captureNs(position + sizeInFloats) - System.nanoTime()) / 1_000_000
    if (sleepMs > 0) Thread.sleep(sleepMs)
    for (i in 0 until sizeInFloats) audioData[offsetInFloats + i] = hear(position + i)
    position += sizeInFloats
    return sizeInFloats
  }

  @Implementation
  fun native_get_timestamp(outTimestamp: AudioTimestamp, timebase: Int): Int {
    if (position == 0L) return AudioRecord.ERROR
    outTimestamp.framePosition = position
    outTimestamp.nanoTime = captureNs(position)
    return AudioRecord.SUCCESS
  }

  private fun captureNs(frame: Long) = startNs + frame * 1_000_000_000L / record.sampleRate

  companion object {
    /** For a record's sample rate, the sample it hears at each frame of its stream; silence by default. */
    @Volatile var source: (Int) -> (Long) -> Float = { { 0f } }

    @Implementation @JvmStatic
    fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int) = sampleRateInHz / 50 * 4 * channelCount
  }
}
