/*
 * Returns the reflection KType of non-null MetronomeConfigRecord each time it is invoked, so
 * callers can inspect that record type.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise36 : () -> KType {
  override fun invoke(): KType = typeOf<MetronomeConfigRecord>()
}
