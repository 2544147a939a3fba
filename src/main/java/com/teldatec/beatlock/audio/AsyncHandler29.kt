/*
 * Ignores its arguments and returns a new fixed map: tier "free", source "none", an empty
 * productId, expiresAt 0.0, empty owned and products lists, and productAvailable false.
 */
package com.teldatec.beatlock.audio

import kotlin.collections.emptyList

class AsyncHandler29 : Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? {
        return mapOf(
            "tier" to "free",
            "source" to "none",
            "expiresAt" to 0.0,
            "productId" to "",
            "owned" to emptyList<Any?>(),
            "products" to emptyList<Any?>(),
            "productAvailable" to false
        )
    }
}
