package com.teldatec.beatlock.audio.core

import kotlin.math.max

/** A visual frame time, the lit beat (if any) and the frame time it was lit at. */
data class BeatVisualFrame(
  val frameMs: Double,
  val beat: ScheduledBeat?,
  val litFrameMs: Double,
) {
  /** Time since the lit frame, never negative. */
  val elapsedMs: Double
    get() = max(0.0, frameMs - litFrameMs)
}
