/*
 * A growable float buffer used first-in first-out. data can be longer than size, so readers must
 * stop at size. removeFirst shifts the remaining items to the front.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.max

/** Growable float buffer. */
class FloatList(initialCapacity: Int) {
    var data = FloatArray(max(16, initialCapacity))
        private set
    var size = 0
        private set

    fun add(value: Float) {
        ensure(size + 1)
        data[size++] = value
    }

    fun addAll(values: FloatArray, count: Int) {
        ensure(size + count)
        values.copyInto(data, size, 0, count)
        size += count
    }

    fun removeFirst(count: Int) {
        val n = minOf(count, size)
        data.copyInto(data, 0, n, size)
        size -= n
    }

    fun clear() {
        size = 0
    }

    fun toArray(): FloatArray = data.copyOf(size)

    private fun ensure(capacity: Int) {
        // Doubling keeps repeated add calls cheap. A request larger than double the capacity grows
        // to exactly that request.
        if (capacity > data.size) data = data.copyOf(max(capacity, data.size * 2))
    }
}
