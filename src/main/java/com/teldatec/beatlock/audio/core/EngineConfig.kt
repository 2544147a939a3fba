/*
 * Holds metronome settings and derives pulse timing, accent levels and tempo conversions, clamping
 * tempo to 20–300 BPM.
 */
package com.teldatec.beatlock.audio.core

data class EngineConfig(
  val bpm: Double,
  val meterBeats: Int,
  val subdivision: Int,
  val accentPattern: List<Int>,
  val subAccents: List<Int> = emptyList(),
  val pulseUnits: Int = 4,
  val noteUnits: Int = 4,
  val swing: Double = 0.5,
  val groupStarts: List<Int> = emptyList(),
  val meterNumerator: Int = 4,
  val meterUnit: Int = 4,
  val grouping: List<Int> = listOf(4),
  val polyOver: Int = 0,
  val polyUnder: Int = 0,
  val soundId: String,
) {
  /**
   * Scales the beat by pulseUnits/noteUnits; for example, 120 BPM with 3/8 gives 0.5 * 3 / 8 =
   * 0.1875 s.
   */
  val pulseSeconds: Double get() = 60.0 / clampBpm(bpm) * maxOf(1, pulseUnits) / maxOf(1, noteUnits)
  fun accentLevel(beatInBar: Int): Int = accentPattern.getOrElse(beatInBar) { 1 }
  fun subLevel(beatInBar: Int, slot: Int): Int =
    subAccents.getOrElse(beatInBar * maxOf(0, subdivision - 1) + (slot - 1)) { 1 }
  fun bpmForPulsesPerMinute(rate: Double): Double =
    clampBpm(kotlin.math.floor(rate * maxOf(1, pulseUnits) / maxOf(1, noteUnits) + 0.5))

  companion object {
    val FALLBACK = EngineConfig(120.0, 4, 1, listOf(2, 1, 1, 1), soundId = "classic")
    // A NaN or infinite tempo becomes 120.
    fun clampBpm(bpm: Double): Double =
      if (bpm.isFinite()) kotlin.math.min(300.0, kotlin.math.max(20.0, bpm)) else 120.0
  }
}
