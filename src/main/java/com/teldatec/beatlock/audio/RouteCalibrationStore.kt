/*
 * Stores one latency offset per output route in `SharedPreferences`, keyed by route uid. Each
 * route uses five key families: value (a double kept as raw long bits), source, name, kind and
 * last-seen time. `resolve` passes any stored value and source to `RouteCalibration.resolve`.
 * `save` clamps through `RouteCalibration` first, and `nudge` saves the resolved offset plus the
 * delta as `MANUAL`, then resolves again. All writes use `apply`, so they reach disk
 * asynchronously.
 */
package com.teldatec.beatlock.audio

import android.content.Context
import android.content.SharedPreferences
import com.teldatec.beatlock.audio.core.CalibrationRoute
import com.teldatec.beatlock.audio.core.CalibrationSource
import com.teldatec.beatlock.audio.core.ResolvedCalibration
import com.teldatec.beatlock.audio.core.RouteCalibration

/** The fields of a route snapshot that the calibration math reads. */
fun RouteSnapshot.calibrationRoute() = CalibrationRoute(uid, name, kind, outputLatencyMs)

/**
 * Per-route calibrations, persisted in shared preferences and keyed by the
 * route's uid.
 */
class RouteCalibrationStore(context: Context) {
  private val prefs = context.getSharedPreferences("beatlock.calibration", Context.MODE_PRIVATE)

  /** Resolve the latency to use for [route]. */
  fun resolve(route: RouteSnapshot): ResolvedCalibration =
    RouteCalibration.resolve(route.calibrationRoute(), stored(route.uid)?.let { it to storedSource(route.uid) })

  /** Persist [offsetMs] for [route], tagged with where it came from. */
  fun save(offsetMs: Double, route: RouteSnapshot, source: CalibrationSource) {
    val clamped = RouteCalibration.clamp(offsetMs, route.calibrationRoute())
    // `SharedPreferences` has no double type, so the bits are stored as a long, and `stored`
    // reverses this with `longBitsToDouble`.
    prefs
      .edit()
      .putLong(valueKey(route.uid), java.lang.Double.doubleToRawLongBits(clamped))
      .putString(sourceKey(route.uid), source.wire)
      .putString(nameKey(route.uid), route.name)
      .putString(kindKey(route.uid), route.kind)
      .putLong(seenKey(route.uid), System.currentTimeMillis())
      .apply()
  }

  /** Drop the stored calibration for [route]. */
  fun clear(route: RouteSnapshot) = remove(route.uid)

  /** Nudge the calibration for [route] by [deltaMs], tagged manual. */
  fun nudge(deltaMs: Double, route: RouteSnapshot): ResolvedCalibration {
    // Starts from the resolved offset rather than the stored one, so a route with nothing stored
    // is nudged from whatever `resolve` returns.
    val base = resolve(route).offsetMs
    save(base + deltaMs, route, CalibrationSource.MANUAL)
    // Resolved again so the caller gets the clamped, persisted value.
    return resolve(route)
  }

  /**
   * Refresh [route]'s remembered name/kind and its last-seen time. Does
   * nothing when no calibration is stored for the route.
   */
  fun touch(route: RouteSnapshot) {
    // Routes without a stored value get no name, kind or seen keys.
    if (stored(route.uid) == null) return
    prefs
      .edit()
      .putString(nameKey(route.uid), route.name)
      .putString(kindKey(route.uid), route.kind)
      .putLong(seenKey(route.uid), System.currentTimeMillis())
      .apply()
  }

  /** Every stored calibration. */
  fun allStored(): List<StoredCalibration> = prefs.all.keys
    .filter {
      // Every family shares `PREFIX`, so value keys are those matching none of the four longer
      // prefixes; for example `beatlock.calibration.abc` yields uid `abc`, while
      // `beatlock.calibration.source.abc` is skipped.
      it.startsWith(PREFIX) &&
        !it.startsWith(SOURCE_PREFIX) &&
        !it.startsWith(NAME_PREFIX) &&
        !it.startsWith(KIND_PREFIX) &&
        !it.startsWith(SEEN_PREFIX)
    }
    .mapNotNull { key ->
      val uid = key.removePrefix(PREFIX)
      stored(uid)?.let {
        StoredCalibration(
          uid = uid,
          name = prefs.getString(nameKey(uid), null),
          kind = prefs.getString(kindKey(uid), null),
          offsetMs = it,
          source = storedSource(uid),
          lastSeenMs = if (prefs.contains(seenKey(uid))) {
            // Epoch milliseconds from the seen key, which `save` and `touch` both write; null when
            // the key is absent.
            prefs.getLong(seenKey(uid), 0L).toDouble()
          } else {
            null
          },
        )
      }
    }

  /** Nudge a stored calibration BY UID by [deltaMs], tagged manual. */
  fun nudgeStored(deltaMs: Double, uid: String): Boolean {
    val base = stored(uid) ?: return false
    // Unlike `save`, this clamps to a fixed ±2000 ms range and leaves name, kind and seen time
    // unchanged.
    val clamped = (base + deltaMs).coerceIn(-RouteCalibration.MANUAL_LIMIT_MS, RouteCalibration.MANUAL_LIMIT_MS)
    prefs
      .edit()
      .putLong(valueKey(uid), java.lang.Double.doubleToRawLongBits(clamped))
      .putString(sourceKey(uid), CalibrationSource.MANUAL.wire)
      .apply()
    return true
  }

  /** Remove a stored calibration by UID (full key scrub, names included). */
  fun remove(uid: String) {
    // Scrubs all five keys, so the route drops out of `allStored` and `touch` stops updating it.
    prefs
      .edit()
      .remove(valueKey(uid))
      .remove(sourceKey(uid))
      .remove(nameKey(uid))
      .remove(kindKey(uid))
      .remove(seenKey(uid))
      .apply()
  }

  private fun stored(uid: String): Double? {
    val key = valueKey(uid)
    // The `contains` check separates an absent value from stored bits equal to the 0L default.
    if (!prefs.contains(key)) return null
    return java.lang.Double.longBitsToDouble(prefs.getLong(key, 0L))
  }

  private fun storedSource(uid: String): CalibrationSource =
    CalibrationSource.fromWire(prefs.getString(sourceKey(uid), null))

  private fun valueKey(uid: String) = PREFIX + uid
  private fun sourceKey(uid: String) = SOURCE_PREFIX + uid
  private fun nameKey(uid: String) = NAME_PREFIX + uid
  private fun kindKey(uid: String) = KIND_PREFIX + uid
  private fun seenKey(uid: String) = SEEN_PREFIX + uid

  private companion object {
    const val PREFIX = "beatlock.calibration."
    const val SOURCE_PREFIX = "beatlock.calibration.source."
    const val NAME_PREFIX = "beatlock.calibration.name."
    const val KIND_PREFIX = "beatlock.calibration.kind."
    const val SEEN_PREFIX = "beatlock.calibration.seen."
  }
}
