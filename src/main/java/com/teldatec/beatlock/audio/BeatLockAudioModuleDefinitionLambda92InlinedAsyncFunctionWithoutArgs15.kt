/*
 * The body never touches args and always completes by returning the Unit value.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs15 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = Unit
}
