/*
 * A zero-argument function object whose every call returns the non-nullable Double KType produced
 * by typeOf.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise38 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
