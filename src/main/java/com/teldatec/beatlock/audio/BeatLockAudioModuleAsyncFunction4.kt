/*
 * Returns the reflected KType of non-nullable Int on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatLockAudioModuleAsyncFunction4 : () -> KType {
  override operator fun invoke(): KType = typeOf<Int>()

}
