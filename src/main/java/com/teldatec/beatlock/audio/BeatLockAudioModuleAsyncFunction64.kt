/*
 * Returns the reflected KType of Expo's non-nullable Promise type on each call.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatLockAudioModuleAsyncFunction64 : () -> KType {
  override operator fun invoke(): KType = typeOf<Promise>()

}
