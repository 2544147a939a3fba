/*
 * Checks that the first argument is a String or null, and discards it.
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleAsyncFunction53 : (Array<Any?>) -> Unit {
  /**
   * A null element passes this cast, so only an empty array or a non-String value throws.
   */
  override operator fun invoke(args: Array<Any?>) {
    ((args[0] as String?))

  }

}
