/*
 * On each call, hands back the non-nullable Double KType that Kotlin's reified typeOf function
 * builds.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise43 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
