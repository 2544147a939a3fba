/*
 * Ignores its arguments and returns a new map of zeroed statistics: beats, hits and the early,
 * late and on counts are Int 0, hitRate and the millisecond figures are Double 0.0, and three
 * lists are empty.
 */
package com.teldatec.beatlock.audio

import kotlin.collections.emptyList

class AsyncHandler28 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return mapOf(
            "beats" to 0,
            "hits" to 0,
            "hitRate" to 0.0,
            "medianOffsetMs" to 0.0,
            "meanOffsetMs" to 0.0,
            "stdDevMs" to 0.0,
            "earlyCount" to 0,
            "lateCount" to 0,
            "onCount" to 0,
            "beatIndices" to emptyList<Any?>(),
            "offsetsMs" to emptyList<Any?>(),
            "missedBeats" to emptyList<Any?>()
        )
    }
}
