/*
 * Accepts an array of any length and contents, never reads it, and yields Unit.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs13 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = Unit
}
