/*
 * File-private setter that assigns a hex string to a flash view's downbeatColor.
 */
package com.teldatec.beatlock.audio

private object SetDownbeatColor : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, hex: String) {
    view.downbeatColor = hex
  }
}
