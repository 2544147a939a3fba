/*
 * Ignores its arguments and returns a new fixed map in which all six Boolean flags are false,
 * hapticStrength is "medium" and hapticLeadMs is 0.0.
 */
package com.teldatec.beatlock.audio

class AsyncHandler21 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return mapOf(
            "supported" to false,
            "activated" to false,
            "paired" to false,
            "appInstalled" to false,
            "reachable" to false,
            "enabled" to false,
            "hapticStrength" to "medium",
            "hapticLeadMs" to 0.0
        )
    }
}
