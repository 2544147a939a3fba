/*
 * File-private setter that copies a level string onto a flash view's level.
 */
package com.teldatec.beatlock.audio

private object SetBeatFlashLevel : (BeatFlashView, String) -> Unit {
  override fun invoke(view: BeatFlashView, level: String) {
    view.level = level
  }
}
