/*
 * Ignores its arguments and always returns a map with kind "unavailable".
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleAsyncUnavailable : (Array<out Any?>) -> Any { override fun invoke(args: Array<out Any?>): Any = mapOf("kind" to "unavailable") }
