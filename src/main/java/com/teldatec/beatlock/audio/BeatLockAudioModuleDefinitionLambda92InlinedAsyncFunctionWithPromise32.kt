/*
 * Each call returns a KType built by typeOf that describes the non-nullable Kotlin String type.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise32 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
