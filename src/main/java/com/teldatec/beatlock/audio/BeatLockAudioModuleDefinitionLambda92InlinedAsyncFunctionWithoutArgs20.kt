/*
 * Returns a new map with all five status flags and enabled set to false, hapticStrength medium,
 * and hapticLeadMs written as 0.0 so it is a Double.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs20 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = mapOf(
    "supported" to false,
    "activated" to false,
    "paired" to false,
    "appInstalled" to false,
    "reachable" to false,
    "enabled" to false,
    "hapticStrength" to "medium",
    "hapticLeadMs" to 0.0
  )
}
