/*
 * Checks that the first argument is a Number and widens it to Double, so an Int 3 becomes 3.0, and
 * then discards the result.
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleAsyncFunction50 : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    ((args[0] as Number).toDouble())

  }

}
