/*
 * Function object that copies the mode string onto a BeatPulseView.
 */
package com.teldatec.beatlock.audio

internal object BeatPulseModeSetter : (BeatPulseView, String) -> Unit {
  override fun invoke(view: BeatPulseView, mode: String) {
    view.mode = mode
  }
}
