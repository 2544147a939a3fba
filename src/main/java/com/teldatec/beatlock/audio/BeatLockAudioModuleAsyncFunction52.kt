/*
 * Returns the reflected KType of non-nullable String on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatLockAudioModuleAsyncFunction52 : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()

}
