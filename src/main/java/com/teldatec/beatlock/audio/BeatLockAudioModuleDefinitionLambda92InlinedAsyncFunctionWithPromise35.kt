/*
 * Invoking the object yields typeOf<String>(), a KType for String that is marked non-nullable and
 * carries no type arguments.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise35 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
