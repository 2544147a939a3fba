/*
 * Plain JUnit checks with worked numbers for the pure rules: flash cues and their opacity
 * envelope, the clock mapping from audio frames to host time, matching probe peaks to expected
 * clicks, resolving a route's calibration, and decoding the play-rule and swing wire values. No
 * Android runtime is involved.
 */
package com.teldatec.beatlock.audio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the engine, the views and calibration rest on. */
class CoreRulesTest {
  @Test
  fun flashCuesFollowTempoAccentAndCountIn() {
    val strong = BeatFlashRules.Level.STRONG
    // Above 180 pulses a minute only the downbeat flashes.
    assertNull(BeatFlashRules.cue(strong, 1, 1, 300.0))
    // An interval of 300 ms is 200 pulses a minute, so beat 1 gets no cue, but the accented
    // downbeat still does.
    assertEquals(BeatFlashRules.Role.DOWNBEAT, BeatFlashRules.cue(strong, 0, 2, 300.0)?.role)
    // At exactly 180 a minute (333.3 ms), an ordinary beat still flashes.
    assertEquals(BeatFlashRules.Role.BEAT, BeatFlashRules.cue(strong, 1, 1, 60000.0 / 180)?.role)
    // An accent of 0 gives no cue, and neither does a NaN interval.
    assertNull(BeatFlashRules.cue(strong, 0, 0, 600.0))
    assertNull(BeatFlashRules.cue(strong, 0, 2, Double.NaN))
    assertNull(BeatFlashRules.cue(strong, ScheduledBeat(0, 0, 0, 2, true, false, 100.0, 600.0, 0.0, 1)))
    val cue = BeatFlashRules.cue(strong, 0, 2, 600.0)!!
    // For this cue the envelope is 0.92 at 30 ms, 0.23 at 75 ms and 0 at 120 ms.
    assertEquals(BeatFlashRules.Cue(BeatFlashRules.Role.DOWNBEAT, 0.92, 30.0, 90.0), cue)
    assertEquals(0.92, BeatFlashRules.opacity(cue, 30.0), 1e-9)
    assertEquals(0.23, BeatFlashRules.opacity(cue, 75.0), 1e-9)
    assertEquals(0.0, BeatFlashRules.opacity(cue, 120.0), 1e-9)
    // An unknown placement string falls back to UNDER.
    assertEquals(BeatFlashRules.Placement.UNDER, BeatFlashRules.Placement.fromRaw("sideways"))
  }

  @Test
  fun clockMapperPlacesFramesAfterTheQueuedAudio() {
    val mapper = HostClockMapper(48_000.0)
    assertNull(mapper.hostMs(0.0))
    // 480 queued frames are 10 ms at 48 kHz, so frame 0 is placed at 1.010 s. A frame 48,000
    // samples later maps to one second after that.
    mapper.estimate(framesWritten = 0, nowNanos = 1_000_000_000, queuedFrames = 480)
    assertEquals(1_010_000_000.0, mapper.audibleNanos(0.0)!!, 1.0)
    assertEquals(1000.0, mapper.hostMs(0.0)!!, 1e-6)
    assertEquals(48_000.0, mapper.sampleAt(2_010_000_000)!!, 1e-6)
    // The first timestamp replaces the estimate; later ones are smoothed one part in five.
    mapper.onTimestamp(framePosition = 0, nanoTime = 2_000_000_000, framesWritten = 960, nowNanos = 2_000_000_000)
    assertEquals(960.0, mapper.latencyFrames, 1e-9)
    // Frames written minus frame position gives a latency of 1,960. Smoothing one part in five
    // moves 960 to 960 + (1960 - 960) / 5 = 1160.
    mapper.onTimestamp(framePosition = 48_000, nanoTime = 3_000_000_000, framesWritten = 48_000 + 1_960, nowNanos = 3_000_000_000)
    assertEquals(1_160.0, mapper.latencyFrames, 1e-9)
  }

  @Test
  fun probeOffsetsMatchTheNearestPeakAndSummariseByMedian() {
    // 200 matches 210 at exactly the 10 ms window, so the window includes its edge. 330 is 30 ms
    // from 300, so 300 gets null.
    val offsets = LatencyProbeMath.matchOffsets(listOf(100.0, 200.0, 300.0, 400.0), listOf(104.0, 96.0, 210.0, 330.0, 391.0), windowMs = 10.0)
    assertEquals(listOf(4.0, 10.0, null, -9.0), offsets)
    // Three offsets matched, with median 4.0. With nothing matched, both values are null.
    assertEquals(LatencyProbeMath.Stats(3, 4.0, 6.0), LatencyProbeMath.summarize(offsets))
    assertEquals(LatencyProbeMath.Stats(0, null, null), LatencyProbeMath.summarize(listOf(null)))
  }

  @Test
  fun routeCalibrationPrefersStoredThenBluetoothEstimate() {
    val bluetooth = CalibrationRoute("8:aa", "buds", "bluetooth", 100.6)
    // A stored manual offset of -500 comes back as -100 for this Bluetooth route. With no stored
    // offset, it is estimated at 49.4 from the 100.6 ms output latency.
    assertEquals(-100.0, RouteCalibration.resolve(bluetooth, -500.0 to CalibrationSource.MANUAL).offsetMs, 1e-9)
    RouteCalibration.resolve(bluetooth, null).let { assertEquals(49.4, it.offsetMs, 1e-9); assertEquals(CalibrationSource.ESTIMATED, it.source) }
    // At 140 ms output latency there is no estimate.
    assertEquals(CalibrationSource.NONE, RouteCalibration.resolve(bluetooth.copy(outputLatencyMs = 140.0), null).source)
    // On a speaker route, a measured 9000 comes back as 2000.
    assertEquals(2000.0, RouteCalibration.resolve(bluetooth.copy(kind = "speaker"), 9000.0 to CalibrationSource.MEASURED).offsetMs, 1e-9)
    assertFalse(RouteCalibration.supportsClosedLoop("usb"))
  }

  @Test
  fun playRulesAndSwingDecodeTheirWireValues() {
    // -2 is raised to 0, and 2.6 bars becomes 3.
    assertEquals(PlayRules(0, StopRule.AfterBars(3)), PlayRules.fromWire(-2, "bars", 2.6))
    // Under one bar, or a NaN count of seconds, means no stop rule.
    assertEquals(StopRule.None, PlayRules.fromWire(1, "bars", 0.9).stopRule)
    assertEquals(StopRule.None, PlayRules.fromWire(1, "seconds", Double.NaN).stopRule)
    assertEquals(StopRule.AfterSeconds(0.5), PlayRules.fromWire(1, "seconds", 0.5).stopRule)
    // With swing 0.6, tick 3 of 4 falls at 0.8, while tick 1 of 3 stays at an even 1/3.
    assertEquals(0.8, BeatGrid.tickFraction(3, 4, 0.6), 1e-9)
    assertEquals(1.0 / 3, BeatGrid.tickFraction(1, 3, 0.6), 1e-9)
    // Infinite swing is clamped to 0.5.
    assertEquals(0.5, BeatGrid.clampSwing(Double.POSITIVE_INFINITY), 1e-9)
  }
}
