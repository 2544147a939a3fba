/*
 * Takes an argument array and an Expo Promise, reads no argument, and never resolves or rejects
 * the promise.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class BeatLockAudioModuleAsyncFunction33 : (Array<Any?>, Promise) -> Unit {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    // The promise object itself is cast to the argument type
    ((promise as Any) as Boolean)

  }

}
