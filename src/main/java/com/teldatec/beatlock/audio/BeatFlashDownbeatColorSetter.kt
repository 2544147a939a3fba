/*
 * Function object that passes a hex string to BeatFlashView's downbeatColor.
 */
package com.teldatec.beatlock.audio

internal object BeatFlashDownbeatColorSetter : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, hex: String) {
    view.downbeatColor = hex
  }
}
