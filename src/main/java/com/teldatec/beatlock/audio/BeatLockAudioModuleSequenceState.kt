/*
 * Ignores its arguments and returns a fixed idle, finished snapshot with zero seq and elapsedMs.
 */
package com.teldatec.beatlock.audio

class BeatLockAudioModuleSequenceState : (Array<out Any?>) -> Any { override fun invoke(args: Array<out Any?>): Any = mapOf("seq" to 0, "step" to "idle", "elapsedMs" to 0.0, "finished" to true) }
