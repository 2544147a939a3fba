/*
 * Immutable record of formal seconds and whether a run was timed and its timer completed.
 */
package com.teldatec.beatlock.audio.core

data class TransportSummary(
    val formalSeconds: Double,
    val timedRun: Boolean,
    val timerCompleted: Boolean,
) {
    companion object {
        val ZERO = TransportSummary(
            formalSeconds = 0.0,
            timedRun = false,
            timerCompleted = false,
        )
    }
}
