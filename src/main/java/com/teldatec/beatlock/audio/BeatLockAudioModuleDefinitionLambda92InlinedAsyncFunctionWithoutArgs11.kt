/*
 * The args array is never read; whatever it holds, invoking this returns Unit.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs11 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = Unit
}
