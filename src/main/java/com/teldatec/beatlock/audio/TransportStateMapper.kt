/*
 * Sends transport status to the module as an onTransportState event. The running flag becomes the
 * state "running" when true and "idle" when false. The map also copies the timer's elapsed bars
 * and seconds, plus the summary's formalSeconds, timedRun and timerCompleted.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.TimerElapsed
import com.teldatec.beatlock.audio.core.TransportSummary

internal class TransportStateMapper(
  private val module: BeatLockAudioModule
) : (Boolean, TimerElapsed, TransportSummary) -> Unit {
  override fun invoke(running: Boolean, timer: TimerElapsed, summary: TransportSummary) {
    module.sendEvent(
      "onTransportState",
      mapOf(
        "state" to if (running) "running" else "idle",
        "timerElapsedBars" to timer.bars,
        "timerElapsedSeconds" to timer.seconds,
        "formalSeconds" to summary.formalSeconds,
        "timedRun" to summary.timedRun,
        "timerCompleted" to summary.timerCompleted
      )
    )
  }
}
