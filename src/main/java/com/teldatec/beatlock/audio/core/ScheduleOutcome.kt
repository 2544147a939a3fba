package com.teldatec.beatlock.audio.core

/**
 * A stopped scheduler also returns CONTINUE, so it does not imply an active run.
 */
enum class ScheduleOutcome {
    /** Horizon fully scheduled; ask again next callback. */
    CONTINUE,

    /** The run reached its stop-rule end. */
    REACHED_END,
}
