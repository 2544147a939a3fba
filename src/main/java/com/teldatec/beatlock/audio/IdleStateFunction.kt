/*
 * Ignores its arguments and returns a fixed map: sequence zero, step idle, zero elapsed
 * milliseconds, finished true.
 */
package com.teldatec.beatlock.audio

class IdleStateFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? = mapOf(
        "seq" to 0,
        "step" to "idle",
        "elapsedMs" to 0.0,
        "finished" to true,
    )
}
