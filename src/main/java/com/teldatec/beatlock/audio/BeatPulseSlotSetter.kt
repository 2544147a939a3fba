/*
 * Function object that copies an integer slot onto a BeatPulseView.
 */
package com.teldatec.beatlock.audio

internal object BeatPulseSlotSetter : (BeatPulseView, Int) -> Unit {
  override fun invoke(view: BeatPulseView, slot: Int) {
    view.slot = slot
  }
}
