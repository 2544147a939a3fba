/*
 * Returns the KType for non-null Int; typeOf captures the exact type, including its lack of
 * nullability.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise44 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
