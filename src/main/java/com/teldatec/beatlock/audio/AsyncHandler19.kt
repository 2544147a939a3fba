/*
 * Ignores its arguments and builds a new map of fixed values on each call: state "idle", an empty
 * kind, zero counts and tempos, and muted false.
 */
package com.teldatec.beatlock.audio

class AsyncHandler19 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        // The two bar countdowns are -1, while the other Int counts are 0.
        return mapOf(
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
}
