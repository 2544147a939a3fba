package com.teldatec.beatlock.audio.core

/**
 * Stop rule. The stop model lives **inside** the transport plan.
 *
 * The elapsed *figure* itself is owned by [TransportPlan].
 */
sealed class StopRule {
    /** Until paused / finished. */
    object None : StopRule()

    /** `afterBars(n)` — a musical clock. */
    data class AfterBars(val bars: Int) : StopRule()

    /** `afterSeconds(s)` — a wall-clock deadline. */
    data class AfterSeconds(val seconds: Double) : StopRule()
}
