/*
 * Ignores its arguments and returns a new map of zeroed statistics: Int counts for beats, hits and
 * early, late and on buckets, Double rates and offsets, and three empty lists.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs26 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = mapOf(
    "beats" to 0,
    "hits" to 0,
    "hitRate" to 0.0,
    "medianOffsetMs" to 0.0,
    "meanOffsetMs" to 0.0,
    "stdDevMs" to 0.0,
    "earlyCount" to 0,
    "lateCount" to 0,
    "onCount" to 0,
    "beatIndices" to emptyList<Any>(),
    "offsetsMs" to emptyList<Any>(),
    "missedBeats" to emptyList<Any>()
  )
}
