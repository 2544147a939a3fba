/*
 * Takes an argument array and an Expo Promise: checks that the first argument is a String or null,
 * discards it and resolves the promise with null.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class BeatLockAudioModuleAsyncFunction51 : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    (args[0] as String?)
    promise.resolve(null)
  }

}
