/*
 * Ignores the argument array entirely, even when it is empty, and returns Unit.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs10 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = Unit
}
