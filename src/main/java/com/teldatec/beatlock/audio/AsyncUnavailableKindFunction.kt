/*
 * Ignores its argument array and always returns a map whose kind entry is unavailable.
 */
package com.teldatec.beatlock.audio

class AsyncUnavailableKindFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? = mapOf("kind" to "unavailable")
}
