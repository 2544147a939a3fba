/*
 * Forwards each listen status to the module as an onListenStatus event whose map mirrors the
 * status fields.
 */
package com.teldatec.beatlock.audio

internal class ListenStatusEventHandler(private val module: BeatLockAudioModule) : (ListenStatus) -> Unit {
  override fun invoke(status: ListenStatus) {
    val payload =
      mutableMapOf(
        "phase" to status.phase,
        "elapsedSeconds" to status.elapsedSeconds,
        "alternateBpms" to status.alternateBpms,
        "levelDb" to status.levelDb,
        "peakDb" to status.peakDb,
      )
    // Null readings are left out of the map rather than sent as null.
    status.bpm?.let { payload["bpm"] = it }
    status.confidence?.let { payload["confidence"] = it }
    status.nextBeatHostMs?.let { payload["nextBeatHostMs"] = it }
    module.sendEvent("onListenStatus", payload)
  }
}
