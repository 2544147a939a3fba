/*
 * Takes an argument array and an Expo Promise: checks that the first argument is a Boolean,
 * discards it and resolves the promise with null.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class BeatLockAudioModuleAsyncFunction33 : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    (args[0] as Boolean)
    promise.resolve(null)
  }

}
