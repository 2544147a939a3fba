/*
 * Ignores its arguments and returns the Boolean false on every call.
 */
package com.teldatec.beatlock.audio

class AsyncHandler23 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return false
    }
}
