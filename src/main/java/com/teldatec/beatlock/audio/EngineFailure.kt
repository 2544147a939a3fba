/*
 * Describes an engine error by context, domain, code and message; from() takes the Throwable's
 * class name as the domain and uses code -1.
 */
package com.teldatec.beatlock.audio

data class EngineFailure(
    val context: String,
    val domain: String,
    val code: Int,
    val message: String
) {
    companion object {
        fun from(context: String, error: Throwable): EngineFailure {
            return EngineFailure(
                context = context,
                domain = error.javaClass.name,
                code = -1,
                message = error.message ?: error.toString()
            )
        }
    }
}
