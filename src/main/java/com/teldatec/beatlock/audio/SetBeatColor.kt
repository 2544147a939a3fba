/*
 * File-private setter that assigns a hex string to a flash view's beatColor.
 */
package com.teldatec.beatlock.audio

private object SetBeatColor : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, hex: String) {
    view.beatColor = hex
  }
}
