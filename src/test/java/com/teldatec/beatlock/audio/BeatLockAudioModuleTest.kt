/*
 * Runs the BeatLockAudio module end to end through host scripts under Robolectric, with
 * HostMicrophone shadowing the microphone and native graphics. The tests cover transport events
 * and tick timing, the click audio written to AudioTrack, the playback notification, restarting
 * the service, argument casting, touching the transport view, route events, listening with and
 * without permission, and latency calibration.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.WALTZ
import com.teldatec.beatlock.events
import com.teldatec.beatlock.example.HostMicrophone
import com.teldatec.beatlock.results
import com.teldatec.beatlock.runScript
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostMicrophone::class])
class BeatLockAudioModuleTest {
  @Test
  fun playTicksTheMeterThenStops() {
    val written = java.io.ByteArrayOutputStream()
    // The listener gathers the bytes written to each AudioTrack. Writes can arrive on another
    // thread, so the buffer is locked while it is appended to.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }
    val out = runScript(WALTZ, "BeatLockAudio.play", "wait 2000", "BeatLockAudio.stop", "wait 200")
    assertEquals(listOf("running", "idle"), out.events("onTransportState").map { it.getString("state") })
    val ticks = out.events("onTick")
    // WALTZ is in 3/4, so beatInBar wraps to 0 after 2. Its accent pattern [2,1,1] repeats each
    // bar.
    assertEquals(listOf(0, 1, 2, 0), ticks.take(4).map { it.getInt("beatInBar") })
    assertEquals(listOf(2, 1, 1, 2), ticks.take(4).map { it.getInt("accent") })
    // At 100 BPM, consecutive ticks are 60000 / 100 = 600 ms apart, within 0.5 ms.
    ticks.zipWithNext().forEach { (a, b) -> assertEquals(600.0, b.getDouble("scheduledHostMs") - a.getDouble("scheduledHostMs"), 0.5) }
    // The clicks written into the AudioTrack (48 kHz): each bar's first one is the loudest.
    val samples = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder()).asFloatBuffer().let { b -> FloatArray(b.limit()) { abs(b.get(it)) } }
    val first = samples.indexOfFirst { it > 0.01f }
    // One beat is 600 ms, which is 28,800 samples at 48 kHz. Each beat's peak is taken from the
    // first 2,400 samples (50 ms) after its expected start, and reads past the end count as 0.
    val peaks = (0 until 4).map { beat -> (0 until 2400).maxOf { samples.getOrElse(first + beat * 28_800 + it) { 0f } } }
    // Beats 0 and 3 are downbeats, so each must be louder than the normal beat that follows or
    // precedes it. The last clause checks that normal clicks are audible at all.
    assertTrue("$peaks", peaks[0] > peaks[1] && peaks[3] > peaks[2] && peaks[1] > 0.01f)
  }

  @Test
  fun playShowsTheNotificationUntilStop() {
    val out = runScript(WALTZ, "BeatLockAudio.play", "wait 300", "BeatLockAudio.stop", "wait 300")
    val shown = out.single { it.has("notification") }
    assertEquals("Playing · 100 BPM", shown.getString("text"))
    // The removed notification must be the same one that was shown, matched by its id.
    assertEquals(shown.getInt("notification"), out.single { it.has("notificationRemoved") }.getInt("notificationRemoved"))
  }

  @Test
  fun aStartBeforeTheStoppedServiceIsDestroyedLaunchesANewOne() {
    val app = RuntimeEnvironment.getApplication()
    MetronomePlaybackService.start(app, 100.0)
    // The service is built from the intent that start queued. nextStartedService removes that
    // intent from the queue.
    Robolectric.buildService(MetronomePlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    MetronomePlaybackService.stop()
    MetronomePlaybackService.start(app, 100.0)
    // The second start must queue a fresh service start even though the stopped instance was never
    // destroyed.
    assertNotNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun setConfigRejectsAWrongType() {
    val error = runScript("""BeatLockAudio.setConfig [{"bpm":"fast"}]""").results("BeatLockAudio.setConfig").single() as JSONObject
    assertEquals("ERR_ARGUMENT_CAST", error.getString("code"))
  }

  @Test
  fun transportTouchTogglesPlay() {
    // Each touch toggles the transport, and both the touch event and the transport state report
    // running, then idle.
    val out = runScript("view NativeTransportView", "touch", "wait 300", "touch", "wait 300")
    assertEquals(listOf("running", "idle"), out.events("onTransportTouch").map { it.getString("state") })
    assertEquals(listOf("running", "idle"), out.events("onTransportState").map { it.getString("state") })
  }

  @Test
  fun routeChangeIsReportedAndKeysCalibration() {
    val out = runScript("route headphones", "wait 500", "BeatLockAudio.getCalibration", "route speaker", "wait 500")
    assertEquals(listOf("headphones", "speaker"), out.events("onRouteChanged").map { it.getString("kind") })
    val calibration = out.results("BeatLockAudio.getCalibration").single() as JSONObject
    // While headphones are routed, calibration reports that it cannot auto-calibrate.
    assertFalse(calibration.getBoolean("canAutoCalibrate"))
  }

  @Test
  fun listeningIsRefusedWithoutPermissionThenLocksOnClicksAt100() {
    // Clicks every 0.6 s come to 100 BPM. The test expects the listener to lock onto that rate.
    val wav = clicksWav(intervalS = 0.6, seconds = 8.0)
    // With the permission denied, startListening must fail and leave listening off. With it
    // granted, the WAV feeds the microphone for six seconds.
    val out = runScript(
      "permission RECORD_AUDIO deny", "BeatLockAudio.startListening [false]", "BeatLockAudio.isListening",
      "permission RECORD_AUDIO grant", "mic ${wav.path}", "BeatLockAudio.startListening [false]", "wait 6000", "BeatLockAudio.stopListening",
    )
    assertEquals("ERR_MICROPHONE_PERMISSION", (out.results("BeatLockAudio.startListening").first() as JSONObject).getString("code"))
    assertEquals(false, out.results("BeatLockAudio.isListening").single())
    val locked = out.events("onListenStatus").first { it.getString("phase") == "locked" }
    assertEquals(100.0, locked.getDouble("bpm"), 1.0)
  }

  @Test
  fun calibrationFollowsTheLoopbackDelay() {
    val out = runScript(
      "permission RECORD_AUDIO grant",
      "mic loopback 40", "BeatLockAudio.calibrateLatency", "wait 7000",
      "mic loopback 140", "BeatLockAudio.calibrateLatency",
    )
    val (short, long) = out.results("BeatLockAudio.calibrateLatency").map { (it as JSONObject).getDouble("offsetMs") }
    // Only the difference between the two offsets is checked, so any latency shared by both runs
    // cancels out. The 100 ms change in loopback delay must show up within 20 ms.
    assertTrue("offsets $short and $long", abs(long - short - 100) < 20)
  }

  /** A 48 kHz mono WAV of short 1 kHz clicks, the first at 0.3 s. */
  private fun clicksWav(intervalS: Double, seconds: Double): File {
    val rate = 48_000
    val samples = ShortArray((seconds * rate).toInt())
    var at = 0.3
    while (at < seconds) {
      val start = (at * rate).toInt()
      for (i in 0 until rate / 100) if (start + i < samples.size) samples[start + i] = (20000 * sin(2 * Math.PI * 1000 * i / rate)).toInt().toShort()
      at += intervalS
    }
    // This is the standard 44-byte PCM WAV header: the RIFF size is 36 plus the data size, the fmt
    // chunk is 16 bytes, the format is PCM with one channel, the byte rate is rate * 2, the block
    // align is 2 and samples are 16 bits.
    val data = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples.size * 2)
    samples.forEach { data.putShort(it) }
    return File.createTempFile("clicks", ".wav").apply { writeBytes(data.array()) }
  }
}
