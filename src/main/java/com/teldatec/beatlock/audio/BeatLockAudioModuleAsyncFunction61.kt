/*
 * Returns the reflected KType of non-nullable Boolean on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatLockAudioModuleAsyncFunction61 : () -> KType {
  override operator fun invoke(): KType = typeOf<Boolean>()

}
