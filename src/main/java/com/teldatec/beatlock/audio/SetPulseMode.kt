/*
 * File-private setter that copies a mode string onto a pulse view's mode.
 */
package com.teldatec.beatlock.audio

private object SetPulseMode : (BeatPulseView, String) -> Unit {
  override fun invoke(view: BeatPulseView, mode: String) {
    view.mode = mode
  }
}
