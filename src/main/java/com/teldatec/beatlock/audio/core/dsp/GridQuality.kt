package com.teldatec.beatlock.audio.core.dsp

/** A candidate metrical grid and its quality measures; period and phase in envelope frames. */
class GridQuality internal constructor(
    val periodFrames: Double,
    val phaseFrames: Double,
    val strength: Double,
    val evenness: Double,
    val hitRate: Double,
    val margin: Double,
    /** Combined score. */
    val score: Double,
)
