package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.ScheduledTick

/**
 * A scheduled tick together with its scheduled host time and timer deadline host time.
 */
data class RenderedTick(
  val tick: ScheduledTick,
  val scheduledHostMs: Double,
  val timerDeadlineHostMs: Double,
)
