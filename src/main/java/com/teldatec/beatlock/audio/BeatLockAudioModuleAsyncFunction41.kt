/*
 * Checks that args[1] is a Number and args[0] is a String or null, and discards both.
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleAsyncFunction41 : (Array<Any?>) -> Unit {
  override operator fun invoke(args: Array<Any?>) {
    val first = args[0]
    ((args[1] as Number).toDouble())
    (first as String?)

  }

}
