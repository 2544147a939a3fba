/*
 * Produces, on every invoke, the reflection KType for non-null String, computed by the reified
 * typeOf call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise30 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
