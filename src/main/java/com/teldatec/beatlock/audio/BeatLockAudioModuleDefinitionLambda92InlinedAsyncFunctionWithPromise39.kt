/*
 * Calling invoke gives the KType that typeOf reports for Double, without nullability or type
 * arguments.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise39 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
