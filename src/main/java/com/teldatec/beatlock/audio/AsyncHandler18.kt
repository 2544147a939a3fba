/*
 * Ignores every element of the argument array and returns Unit on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.Unit

class AsyncHandler18 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return Unit
    }
}
