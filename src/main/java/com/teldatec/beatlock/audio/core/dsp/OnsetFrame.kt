/*
 * Holds one frame's banded spectral flux and its weighted total.
 */
package com.teldatec.beatlock.audio.core.dsp

class OnsetFrame(
    val index: Int,
    val low: Float,
    val mid: Float,
    val high: Float,
    val total: Float,
)
