/*
 * Checks that the first argument is a Boolean and then discards it.
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleAsyncFunction35 : (Array<Any?>) -> Unit {
  /**
   * Throws if the array is empty, or if args[0] is null or not a Boolean.
   */
  override operator fun invoke(args: Array<Any?>) {
    ((args[0] as Boolean))

  }

}
