/*
 * Gives back typeOf<Int>(), the reflection type of a non-nullable Int, whenever this function
 * object is invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise8 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
