/*
 * File-private setter that copies an integer slot onto a pulse view's slot.
 */
package com.teldatec.beatlock.audio

private object SetPulseSlot : (BeatPulseView, Int) -> Unit {
  override fun invoke(view: BeatPulseView, slot: Int) {
    view.slot = slot
  }
}
