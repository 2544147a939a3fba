/*
 * Works as a parameterless function returning the KType that describes non-null String, produced
 * by typeOf.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise42 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
