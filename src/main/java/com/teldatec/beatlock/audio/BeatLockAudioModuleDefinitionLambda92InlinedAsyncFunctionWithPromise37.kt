/*
 * Yields, on each invoke, the KType for non-null Double, obtained through Kotlin's reified typeOf
 * function.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise37 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
