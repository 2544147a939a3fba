package com.teldatec.beatlock.audio.core

import kotlin.math.min

/**
 * The beat-flash rules: map sounding beats to a flash cue with a downbeat/beat role, a peak
 * opacity and a hold/decay envelope, and compute the flash opacity over time.
 */
object BeatFlashRules {
  /** Above this many pulses per minute, only downbeats flash. */
  const val EVERY_BEAT_MAX_PULSES_PER_MINUTE = 180.0

  /** Where the flash sits relative to the moving figure. */
  enum class Placement(val raw: String) {
    UNDER("under"),
    OVER("over"),
    ;

    companion object {
      /**
       * An unknown raw value falls back to UNDER, while Level.fromRaw returns null instead.
       */
      fun fromRaw(raw: String): Placement = entries.firstOrNull { it.raw == raw } ?: UNDER
    }
  }

  /** The flash-intensity level. */
  enum class Level(val raw: String) {
    WEAK("weak"),
    MID("mid"),
    STRONG("strong"),
    ;

    companion object {
      fun fromRaw(raw: String): Level? = entries.firstOrNull { it.raw == raw }
    }
  }

  enum class Role { DOWNBEAT, BEAT }

  /** One flash cue: its role, peak opacity, hold and decay. */
  data class Cue(val role: Role, val peakOpacity: Double, val holdMs: Double, val decayMs: Double)

  private class Tier(
    val placement: Placement,
    val peakAccent: Double,
    val peakNormal: Double,
    val holdRatio: Double,
    val holdMaxMs: Double,
    val decayRatio: Double,
    val decayMaxMs: Double,
  )

  /**
   * Per-level placement, peak opacities and hold/decay timing. Hold and decay scale with the
   * pulse interval and are capped at a maximum in milliseconds.
   */
  private fun tier(level: Level): Tier = when (level) {
    Level.WEAK -> Tier(Placement.UNDER, 0.50, 0.22, 0.00, 0.0, 0.45, 180.0)
    Level.MID -> Tier(Placement.OVER, 0.70, 0.45, 0.04, 20.0, 0.20, 90.0)
    Level.STRONG -> Tier(Placement.OVER, 0.92, 0.78, 0.06, 30.0, 0.20, 90.0)
  }

  fun placement(level: Level): Placement = tier(level).placement

  /**
   * Build the cue for the beat that is about to sound, or null when it must not flash. A negative
   * `beatInBar` never flashes; `accent` 0 mutes; `pulseMs` is that beat's interval, used both for
   * the rate limit and as the timing base.
   */
  fun cue(level: Level, beatInBar: Int, accent: Int, pulseMs: Double): Cue? {
    // The negated comparison also rejects a NaN pulseMs, which a plain `pulseMs <= 0` check would
    // let through.
    if (beatInBar < 0 || accent <= 0 || !(pulseMs > 0)) return null
    val perMinute = 60000.0 / pulseMs
    // A pulseMs of 300 gives 200 pulses per minute, so only beatInBar 0 flashes; 333.3 ms (180 per
    // minute) still flashes every beat.
    if (perMinute > EVERY_BEAT_MAX_PULSES_PER_MINUTE && beatInBar != 0) return null
    val t = tier(level)
    return Cue(
      role = if (beatInBar == 0) Role.DOWNBEAT else Role.BEAT,
      peakOpacity = if (accent == 2) t.peakAccent else t.peakNormal,
      holdMs = min(t.holdRatio * pulseMs, t.holdMaxMs),
      decayMs = min(pulseMs * t.decayRatio, t.decayMaxMs),
    )
  }

  /** Convenience overload over the scheduler's shared beat data. */
  fun cue(level: Level, beat: ScheduledBeat): Cue? {
    if (beat.isCountIn) return null // count-in never flashes
    return cue(level, beat.beatInBar, beat.accent, beat.pulseMs)
  }

  /** Flash opacity at elapsedMs past the audible beat: full through the hold, then an ease-out
   *  fade to zero over the decay. 0 outside the window. */
  fun opacity(cue: Cue, elapsedMs: Double): Double {
    if (elapsedMs < 0) return 0.0
    if (elapsedMs <= cue.holdMs) return cue.peakOpacity
    // With no decay the flash ends right after the hold, and the division below never sees zero.
    if (cue.decayMs <= 0) return 0.0
    val t = (elapsedMs - cue.holdMs) / cue.decayMs
    if (t >= 1) return 0.0
    val inv = 1 - t
    // The fade is quadratic, so halfway through the decay the opacity is a quarter of the peak.
    return cue.peakOpacity * inv * inv
  }
}
