package com.teldatec.beatlock.audio

/**
 * Fixed entitlement snapshot: free tier, no source, no owned or available products.
 */
class BeatLockAudioModuleAsyncEntitlements : (Array<out Any?>) -> Any { override fun invoke(args: Array<out Any?>): Any = mapOf("tier" to "free", "source" to "none", "expiresAt" to 0.0, "productId" to "", "owned" to emptyList<String>(), "products" to emptyList<Map<String, Any>>(), "productAvailable" to false) }
