package com.teldatec.beatlock.audio.core

/**
 * Time served, in the unit the rule counts.
 *
 * The bar field is **formal bars** (count-in excluded), so it is directly
 * comparable with the rule's `bars` and with the progress derived from
 * [TransportPlan.barProgress].
 */
data class TimerElapsed(val bars: Int, val seconds: Double) {
    /**
     * Also returned by TransportPlan.elapsed once a rule has been met, not only before it starts.
     */
    companion object {
        val ZERO = TimerElapsed(0, 0.0)
    }
}
