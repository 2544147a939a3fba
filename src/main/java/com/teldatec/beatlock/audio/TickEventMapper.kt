/*
 * Turns each rendered tick into an onTick event for the module, flattening the tick's indices,
 * count-in and timer fields and tempo into one map. The two host-time values, scheduledHostMs and
 * timerDeadlineHostMs, come from the rendered wrapper, and every other value comes from its
 * scheduled tick.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.ScheduledTick

internal class TickEventMapper(
  private val module: BeatLockAudioModule
) : (RenderedTick) -> Unit {
  override fun invoke(rendered: RenderedTick) {
    // Both accent and patternAccent read tick.voice.accentLevel, so the two keys always carry the
    // same value.
    val tick: ScheduledTick = rendered.tick
    // "muted" is always false here.
    module.sendEvent(
      "onTick",
      mapOf(
        "tickIndex" to tick.tickIndex,
        "beatIndex" to tick.beatIndex,
        "beatInBar" to tick.beatInBar,
        "isBeatHead" to tick.isBeatHead,
        "accent" to tick.voice.accentLevel,
        "scheduledHostMs" to rendered.scheduledHostMs,
        "isCountIn" to tick.isCountIn,
        "formalBeatIndex" to tick.formalBeatIndex,
        "timerBar" to tick.timerBar,
        "timerBars" to tick.timerBars,
        "timerDeadlineHostMs" to rendered.timerDeadlineHostMs,
        "muted" to false,
        "patternAccent" to tick.voice.accentLevel,
        "tempoBpm" to tick.tempoBpm
      )
    )
  }
}
