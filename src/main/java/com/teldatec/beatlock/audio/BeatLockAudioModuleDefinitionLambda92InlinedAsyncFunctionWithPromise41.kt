/*
 * Every invoke returns typeOf<String>(), the reflection type for a non-nullable String value and
 * nothing more.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise41 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
