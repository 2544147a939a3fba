/*
 * Holds the chosen offset, where it came from, and the route it was resolved for.
 */
package com.teldatec.beatlock.audio.core

data class ResolvedCalibration(
    val offsetMs: Double,
    val source: CalibrationSource,
    val routeUid: String,
    val routeName: String,
    val routeKind: String,
)
