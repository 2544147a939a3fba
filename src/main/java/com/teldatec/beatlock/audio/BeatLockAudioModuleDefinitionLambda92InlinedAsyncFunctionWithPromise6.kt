/*
 * Each invoke returns the KType that describes non-null Boolean, computed through the reified
 * typeOf function.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise6 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
