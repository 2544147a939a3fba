/*
 * Ignores the arguments and returns a new map with enabled false, tickCount 0 and an empty ticks
 * list.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs19 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = mapOf(
    "enabled" to false,
    "tickCount" to 0,
    "ticks" to emptyList<Any>()
  )
}
