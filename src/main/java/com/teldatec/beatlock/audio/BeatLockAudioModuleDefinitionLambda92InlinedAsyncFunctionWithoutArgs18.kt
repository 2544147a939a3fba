/*
 * Ignores its arguments and builds a new ordered map on each call: state idle, empty kind, zero
 * segment, loop and tempo values, muted false, and -1 for both bar countdowns.
 */
package com.teldatec.beatlock.audio

/** Body of an async module function taking no arguments. */
@PublishedApi
internal object BeatLockAudioModuleDefinitionLambda92InlinedAsyncFunctionWithoutArgs18 :
  (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>): Any = mapOf(
    "state" to "idle",
    "kind" to "",
    "segment" to 0,
    "segmentCount" to 0,
    "loop" to 0,
    "bpm" to 0.0,
    "nextBpm" to 0.0,
    "formalBar" to 0,
    "barsLeftInSegment" to -1,
    "muted" to false,
    "nextMutedInBars" to -1,
    "pendingBpm" to 0.0,
    "tempoShift" to 0.0
  )
}
