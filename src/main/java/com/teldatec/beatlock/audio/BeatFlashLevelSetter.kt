/*
 * Function object that copies the level string onto a BeatFlashView.
 */
package com.teldatec.beatlock.audio

internal object BeatFlashLevelSetter : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, level: String) {
    view.level = level
  }
}
