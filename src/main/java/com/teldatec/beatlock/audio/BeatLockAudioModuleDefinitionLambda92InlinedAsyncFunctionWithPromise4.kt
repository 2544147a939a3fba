/*
 * Supplies the KType of non-null MetronomeConfigRecord, computed with typeOf, as the result of
 * each invoke call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Argument type of an async module function. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithPromise4 : () -> KType {
  override fun invoke(): KType = typeOf<MetronomeConfigRecord>()
}
