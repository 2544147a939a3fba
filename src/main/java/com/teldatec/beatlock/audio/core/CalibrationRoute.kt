/*
 * Pairs an output route's identity with its output latency in milliseconds.
 */
package com.teldatec.beatlock.audio.core

data class CalibrationRoute(
  val uid: String,
  val name: String,
  val kind: String,
  val outputLatencyMs: Double,
)
