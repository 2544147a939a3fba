/*
 * Function object that passes a hex string to BeatFlashView's beatColor.
 */
package com.teldatec.beatlock.audio

internal object BeatFlashBeatColorSetter : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, hex: String) {
    view.beatColor = hex
  }
}
