/*
 * Function object that copies an integer token onto BeatFlashView's previewToken.
 */
package com.teldatec.beatlock.audio

internal object BeatFlashPreviewTokenSetter : (BeatFlashView, Int) -> Unit {
  override fun invoke(view: BeatFlashView, token: Int) {
    view.previewToken = token
  }
}
