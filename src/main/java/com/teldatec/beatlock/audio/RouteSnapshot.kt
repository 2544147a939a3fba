package com.teldatec.beatlock.audio

/** Playback route snapshot; [payload] gives it as a map. */
data class RouteSnapshot(
  val uid: String,
  val name: String,
  val kind: String,
  val outputLatencyMs: Double,
  val ioBufferMs: Double,
) {
  /**
   * Keys match the property names, so each field is read under the same name it has here.
   */
  fun payload(): Map<String, Any> = mapOf(
    "uid" to uid,
    "name" to name,
    "kind" to kind,
    "outputLatencyMs" to outputLatencyMs,
    "ioBufferMs" to ioBufferMs,
  )
}
