/*
 * Immutable result of one evaluation, built by `ListenController.emit` for `onStatus`.
 */
package com.teldatec.beatlock.audio

class ListenStatus(
  val phase: String,
  val elapsedSeconds: Double,
  val bpm: Double?,
  val confidence: Double?,
  val alternateBpms: List<Double>,
  val nextBeatHostMs: Double?,
  val levelDb: Double,
  val peakDb: Double,
)
