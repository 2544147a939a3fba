/*
 * Turns a route and an optional stored offset into a ResolvedCalibration. Stored values are
 * clamped to the route's limits, and a Bluetooth estimate or zero is used when nothing is stored.
 * resolve is the entry point, and clamp, lowerLimitMs and estimatedOffsetMs supply its bounds and
 * fallback.
 */
package com.teldatec.beatlock.audio.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Resolves the output offset for an audio route: a stored calibration when
 * there is one, otherwise an estimate for Bluetooth routes, otherwise zero.
 */
object RouteCalibration {
    const val MANUAL_LIMIT_MS = 2000.0
    const val MINIMUM_ESTIMATE_MS = 20.0

    // Typical Bluetooth output latency the estimate is derived from.
    const val BLUETOOTH_TYPICAL_OUTPUT_LATENCY_MS = 150.0

    /**
     * Returns false for headphones, bluetooth and usb; any other kind string, known or not, gives
     * true.
     */
    fun supportsClosedLoop(routeKind: String): Boolean = routeKind !in CLOSED_LOOP_IMPOSSIBLE

    /**
     * A Bluetooth offset cannot be more negative than its reported latency: 180.6 ms gives -180,
     * while 3000 ms is capped at -2000.
     */
    fun lowerLimitMs(route: CalibrationRoute): Double =
        if (route.kind == "bluetooth") maxOf(-MANUAL_LIMIT_MS, -floor(route.outputLatencyMs)) else -MANUAL_LIMIT_MS

    fun clamp(offsetMs: Double, route: CalibrationRoute): Double =
        min(MANUAL_LIMIT_MS, max(lowerLimitMs(route), offsetMs))

    /**
     * The Bluetooth estimate: the typical latency minus the route's reported
     * output latency. A derived value below [MINIMUM_ESTIMATE_MS] is reported
     * as `null` (no estimate) rather than clamped.
     */
    fun estimatedOffsetMs(route: CalibrationRoute): Double? {
        if (route.kind != "bluetooth") return null
        val derived = BLUETOOTH_TYPICAL_OUTPUT_LATENCY_MS - route.outputLatencyMs
        // Route latency 100 gives 50. Route latency 140 gives 10, which is under the 20 minimum,
        // so the result is null. The min only matters when the reported latency is -1850 or lower.
        return if (derived < MINIMUM_ESTIMATE_MS) null else min(MANUAL_LIMIT_MS, derived)
    }

    fun resolve(route: CalibrationRoute, stored: Pair<Double, CalibrationSource>?): ResolvedCalibration = when {
        // A stored offset wins even when an estimate exists, and an out-of-range stored value
        // resolves to the nearest limit.
        stored != null -> ResolvedCalibration(clamp(stored.first, route), stored.second, route.uid, route.name, route.kind)
        estimatedOffsetMs(route) != null -> ResolvedCalibration(
            estimatedOffsetMs(route)!!, CalibrationSource.ESTIMATED, route.uid, route.name, route.kind,
        )
        else -> ResolvedCalibration(0.0, CalibrationSource.NONE, route.uid, route.name, route.kind)
    }

    /** Route kinds that keep calibration manual-only, without a closed-loop probe. */
    private val CLOSED_LOOP_IMPOSSIBLE = setOf("headphones", "bluetooth", "usb")
}
