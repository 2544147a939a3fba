package com.teldatec.beatlock.audio.core

/**
 * One click on the schedule, attached to the timer state *as it stands then*.
 */
data class ScheduledTick(
    val tickIndex: Int,
    /** 0-based beat across the whole transport run **including count-in**. */
    val beatIndex: Int,
    /** Beat within the bar. */
    val beatInBar: Int,
    val isBeatHead: Boolean,
    val voice: ClickVoice,
    /** Scheduled onset, in absolute output frames. */
    val sampleTime: Double,
    val isCountIn: Boolean,
    /**
     * Beat position **within the formal score** (`beatIndex - countInBeats`).
     *
     * Keep this distinct from [beatInBar], which counts beats within a *bar*.
     *
     * Count-in is never formal progress: an n-bar timer runs for **n formal
     * bars**.
     */
    val formalBeatIndex: Int,
    /** Current bar of the timer, counted in formal bars. */
    val timerBar: Int,
    val timerBars: Int,
    /** Timer deadline in output frames, or `null` if there is none. */
    val timerDeadlineSample: Double?,
    val tempoBpm: Double,
) {
    /** [sampleTime] rounded to the nearest frame. */
    val frame: Long get() = Math.round(sampleTime)
}
