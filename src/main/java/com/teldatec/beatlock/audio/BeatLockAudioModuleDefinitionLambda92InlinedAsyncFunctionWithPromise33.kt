/*
 * Acts as a zero-argument function whose result is the KType of non-null String, via typeOf.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise33 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
