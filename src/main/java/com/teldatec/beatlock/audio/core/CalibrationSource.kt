/*
 * Names where a calibration offset came from, with its string form.
 */
package com.teldatec.beatlock.audio.core

enum class CalibrationSource(val wire: String) {
  MEASURED("measured"), MANUAL("manual"), ESTIMATED("estimated"), NONE("none");

  companion object {
    /**
     * A null or unrecognized string falls back to MEASURED, not NONE.
     */
    fun fromWire(raw: String?) = entries.firstOrNull { it.wire == raw } ?: MEASURED
  }
}
