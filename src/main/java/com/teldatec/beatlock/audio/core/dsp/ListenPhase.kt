/*
 * Names the listening phases and gives each a lowercase wire string.
 */
package com.teldatec.beatlock.audio.core.dsp

enum class ListenPhase(val wire: String) {
    WARMUP("warmup"),
    CANDIDATE("candidate"),
    LOCKED("locked"),
    EXTENDING("extending"),
    FAILED("failed"),
}
