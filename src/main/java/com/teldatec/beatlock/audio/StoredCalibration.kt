/*
 * Persisted calibration for one output route, recording its offset, the offset's source and when
 * it was last seen.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.CalibrationSource

data class StoredCalibration(
    val uid: String,
    val name: String?,
    val kind: String?,
    val offsetMs: Double,
    val source: CalibrationSource,
    val lastSeenMs: Double?,
)
