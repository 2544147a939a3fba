/*
 * Function object that copies the placement string onto a BeatFlashView.
 */
package com.teldatec.beatlock.audio

internal object BeatFlashPlacementSetter : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, placement: String) {
    view.placement = placement
  }
}
