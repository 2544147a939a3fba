/*
 * Produces typeOf<Double>() on each invoke, giving a KType for Double that is marked as not
 * nullable.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise45 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
