/*
 * Returns the reflected KType of non-nullable Double on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatLockAudioModuleAsyncFunction49 : () -> KType {
  override operator fun invoke(): KType = typeOf<Double>()

}
