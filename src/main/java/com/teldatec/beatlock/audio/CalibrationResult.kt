/*
 * Holds one calibration outcome: median offset, heard-click count, spread, and the measured route.
 */
package com.teldatec.beatlock.audio

class CalibrationResult(
    /** Median measured offset for this route, in ms. */
    val offsetMs: Double,
    /** How many of the test clicks were heard. */
    val sampleCount: Int,
    /** Spread of the measured offsets, in ms. */
    val spreadMs: Double,
    val route: RouteSnapshot
)
