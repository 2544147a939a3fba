/*
 * Returns Unit for any input array, so the passed arguments have no effect here.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs12 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = Unit
}
