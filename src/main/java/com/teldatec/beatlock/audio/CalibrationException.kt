package com.teldatec.beatlock.audio

import expo.modules.kotlin.exception.CodedException

/** Calibration failed; the message is meant for the user. */
class CalibrationException(message: String) : CodedException("calibration_failed", message, null)
