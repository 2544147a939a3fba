/*
 * Receives each frame that the visual clock renders.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.BeatVisualFrame

interface BeatVisualSink {
    fun render(frame: BeatVisualFrame)
}
