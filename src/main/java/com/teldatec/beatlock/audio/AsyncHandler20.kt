/*
 * Ignores its arguments and returns a new map with enabled false, tickCount 0 and an empty ticks
 * list.
 */
package com.teldatec.beatlock.audio

import kotlin.collections.emptyList

class AsyncHandler20 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return mapOf(
            "enabled" to false,
            "tickCount" to 0,
            "ticks" to emptyList<Any?>()
        )
    }
}
