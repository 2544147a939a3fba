package com.teldatec.beatlock.audio.core

import kotlin.math.max
import kotlin.math.min

/**
 * The beat grid: an origin sample + beat interval (in samples) + subdivision + swing.
 * Changing the beat interval keeps the pending beat position and re-anchors the origin
 * (phase-preserving tempo change).
 */
class BeatGrid(
  originSample: Double,
  beatIntervalSamples: Double,
  subdivision: Int,
  swing: Double = 0.5,
) {
  var originSample: Double = originSample
    private set
  var beatIntervalSamples: Double = beatIntervalSamples
    private set
  /**
   * Subdivision is at least 1, so advance always wraps and tickFraction never divides by zero.
   */
  var subdivision: Int = max(1, subdivision)
    private set
  var swing: Double = clampSwing(swing)
    private set
  var beatIndex: Int = 0
    private set
  var tickInBeat: Int = 0
    private set
  var tickIndex: Int = 0
    private set

  /** The (fractional) beat position of the next tick not yet emitted. */
  val pendingBeatPosition: Double
    get() = beatIndex + tickFraction(tickInBeat, subdivision, swing)

  /** Sample time of the next tick not yet emitted. */
  val pendingSampleTime: Double
    get() = originSample + pendingBeatPosition * beatIntervalSamples

  /** Move the cursor to the next tick position. */
  fun advance() {
    tickIndex += 1
    tickInBeat += 1
    if (tickInBeat >= subdivision) {
      tickInBeat = 0
      beatIndex += 1
    }
  }

  fun setBeatInterval(newInterval: Double) {
    // Zero, negative and NaN intervals are ignored.
    if (!(newInterval > 0) || newInterval == beatIntervalSamples) return
    // Both values must be read before the interval changes, because pendingSampleTime depends on
    // it.
    val position = pendingBeatPosition
    val sample = pendingSampleTime
    beatIntervalSamples = newInterval
    // For position 4, origin 1000 and interval 100, the pending sample is 1400. With a new
    // interval of 50, the origin becomes 1200 and the pending tick stays at 1400.
    originSample = sample - position * newInterval
  }

  /** Move the timeline in sample space. */
  fun shiftOrigin(deltaSamples: Double) {
    originSample += deltaSamples
  }

  /** Skip pending ticks before floorSample, at most limit of them; returns the number skipped. */
  fun skipPast(floorSample: Double, limit: Int = 4096): Int {
    var skipped = 0
    // If this returns limit, the cursor may still be before floorSample.
    while (pendingSampleTime < floorSample && skipped < limit) {
      advance()
      skipped += 1
    }
    return skipped
  }

  fun setSubdivision(newSubdivision: Int) {
    val clamped = max(1, newSubdivision)
    if (clamped == subdivision) return
    // The unemitted slots of the open beat are dropped, so the new count starts on a beat
    // boundary. tickIndex is not changed.
    if (tickInBeat > 0) {
      beatIndex += 1
      tickInBeat = 0
    }
    subdivision = clamped
  }

  /**
   * Change swing between emitted ticks. As with subdivision, an open beat is closed first, so
   * the change takes effect from the start of the next beat.
   */
  fun setSwing(value: Double) {
    val clamped = clampSwing(value)
    if (clamped == swing) return
    if (tickInBeat > 0) {
      beatIndex += 1
      tickInBeat = 0
    }
    swing = clamped
  }

  companion object {
    /**
     * Fractional beat position of a tick slot. With an even subdivision, each odd slot is placed
     * at the swing portion of its pair; otherwise the grid is straight.
     */
    fun tickFraction(slot: Int, subdivision: Int, swing: Double): Double {
      val count = max(1, subdivision)
      if (count % 2 != 0 || slot % 2 == 0) return slot.toDouble() / count
      val pair = 2.0 / count
      // Integer division pairs the slots. With subdivision 4, swing 0.6 and slot 3, the pair width
      // is 0.5 and the result is 0.5 + 0.3 = 0.8.
      return (slot - 1) / 2 * pair + swing * pair
    }

    /** Clamp swing to [0.5, 0.75]; non-finite values give the straight value 0.5. */
    fun clampSwing(value: Double): Double =
      if (value.isFinite()) min(0.75, max(0.5, value)) else 0.5
  }
}
