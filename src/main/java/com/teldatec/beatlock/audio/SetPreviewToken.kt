/*
 * File-private setter that copies an integer token onto a flash view's previewToken.
 */
package com.teldatec.beatlock.audio

private object SetPreviewToken : (BeatFlashView, Int) -> Unit {
  override fun invoke(view: BeatFlashView, token: Int) {
    view.previewToken = token
  }
}
