/*
 * Returns Boolean false on every call, without reading the array of arguments.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs25 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = false
}
