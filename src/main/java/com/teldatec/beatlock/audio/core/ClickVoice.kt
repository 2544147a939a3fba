package com.teldatec.beatlock.audio.core

/**
 * One click per schedule slot.
 */
enum class ClickVoice {
    /**
     * accentLevel matches on names, so reordering these constants does not change it.
     */
    SILENT,
    SUB,
    NORMAL,
    ACCENT,
    COUNT_IN,
    POLY,
    ;

    /** Accent rank of the voice: 0 silent, 2 accent, 1 for everything else. */
    val accentLevel: Int
        get() =
            when (this) {
                ACCENT -> 2
                SILENT -> 0
                else -> 1
            }
}
