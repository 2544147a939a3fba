/*
 * Ignores its arguments and returns the string "denied" on every call.
 */
package com.teldatec.beatlock.audio

class AsyncHandler22 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return "denied"
    }
}
