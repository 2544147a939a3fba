/*
 * Wraps one calibration pass in a Runnable that settles the promise with either the measurement
 * summary or a rejection.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.CalibrationSource
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Runs the calibrator on the given route, saves the measured offset for the
 * route it was measured on, and resolves with the result.
 */
internal class CalibrationRunnable(private val module: BeatLockAudioModule, private val route: RouteSnapshot, private val promise: Promise) : Runnable {
  override fun run() {
    try {
      val result = module.core.calibrator.run(route)
      // The offset is saved under result.route rather than the requested route, and before
      // resolving, so a failed save rejects instead.
      module.core.calibrations.save(result.offsetMs, result.route, CalibrationSource.MEASURED)
      promise.resolve(mapOf(
        "offsetMs" to result.offsetMs,
        "sampleCount" to result.sampleCount,
        "spreadMs" to result.spreadMs,
        "routeUid" to result.route.uid,
      ))
    } catch (error: CodedException) {
      // Coded exceptions are passed through unchanged.
      promise.reject(error)
    } catch (error: Throwable) {
      // Other throwables are wrapped, using toString when the message is null.
      promise.reject(CalibrationException(error.message ?: error.toString()))
    }
  }
}
