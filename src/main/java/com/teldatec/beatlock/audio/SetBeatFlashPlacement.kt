/*
 * File-private setter that copies a placement string onto a flash view's placement.
 */
package com.teldatec.beatlock.audio

private object SetBeatFlashPlacement : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, placement: String) {
    view.placement = placement
  }
}
