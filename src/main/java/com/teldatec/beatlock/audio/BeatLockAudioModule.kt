/*
 * Builds map payloads that describe latency calibration for an audio route. calibrationListPayload
 * touches the route in core.calibrations, lists every stored row with null names, kinds and times
 * replaced by "" or 0.0, and nests the current route's payload from calibrationPayload. It also
 * holds a promise rejection helper and an emulator check based on build properties.
 */
package com.teldatec.beatlock.audio

import android.os.Build
import com.teldatec.beatlock.audio.core.ResolvedCalibration
import com.teldatec.beatlock.audio.core.RouteCalibration
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

class BeatLockAudioModule : Module() {

  // Falls back to the calibration resolved for the route when none is given.
  private fun calibrationPayload(
    route: RouteSnapshot,
    resolved: ResolvedCalibration? = null,
  ): Map<String, Any?> {
    // A caller already holding a resolved row can pass it to skip a second resolve call.
    val row = resolved ?: core.calibrations.resolve(route)
    return mapOf(
      "offsetMs" to row.offsetMs,
      "source" to row.source.wire,
      "routeUid" to row.routeUid,
      "routeName" to row.routeName,
      "routeKind" to row.routeKind,
      "canAutoCalibrate" to RouteCalibration.supportsClosedLoop(row.routeKind),
    )
  }

  private fun calibrationListPayload(route: RouteSnapshot): Map<String, Any?> {
    // This runs before allStored is read, so the stored list is fetched only after the route has
    // been touched.
    core.calibrations.touch(route)
    val stored = core.calibrations
      .allStored()
      .map { row ->
        mapOf(
          "uid" to row.uid,
          "name" to (row.name ?: ""),
          "kind" to (row.kind ?: ""),
          "offsetMs" to row.offsetMs,
          "source" to row.source.wire,
          "lastSeenMs" to (row.lastSeenMs ?: 0.0),
        )
      }
    return mapOf(
      "current" to calibrationPayload(route),
      "stored" to stored,
    )
  }

  private fun Promise.unsupported(feature: String) {
    reject(UnsupportedOnAndroidException(feature))
  }

  private fun isEmulator(): Boolean {
    // True as soon as any one of the five build-string checks matches.
    return (
      Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.HARDWARE.contains("ranchu") ||
        Build.HARDWARE.contains("goldfish") ||
        Build.PRODUCT.contains("sdk")
      )
  }
}
