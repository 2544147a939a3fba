package com.teldatec.beatlock.audio.core

/**
 * Holds scheduled beats until their estimated audible time so the flash
 * happens on the hit, not the schedule call, and coalesces to the latest tick
 * at low BPM.
 */
class BeatVisualQueue(
    private val maxQueued: Int = MAX_QUEUED,
    private val idleStopMs: Double = IDLE_STOP_MS,
) {
    /**
     * Only beats of the latest runSerial stay here, in ascending tickIndex order, because schedule
     * drops later or equal ticks and other runs.
     */
    private val queued = ArrayDeque<ScheduledBeat>()
    private var current: ScheduledBeat? = null
    private var litFrameMs = 0.0
    private var ticking = false
    /**
     * cancelAll only bumps this; the next advance sees the mismatch and clears current, so the
     * flash is dropped on the frame thread.
     */
    private var generation = 0
    private var seenGeneration = 0
    private var lastChangeMs = 0.0

    companion object {
        const val IDLE_STOP_MS = 1_000.0
        const val MAX_QUEUED = 64
    }

    /** @return true when the tick loop should be (re)started. */
    @Synchronized
    fun schedule(beat: ScheduledBeat): Boolean {
        // Keep only earlier beats of the same run; drop other runs and beats not earlier than the new one
        queued.removeAll { it.runSerial != beat.runSerial || it.tickIndex >= beat.tickIndex }
        queued.addLast(beat)
        // Over capacity, the oldest beats are dropped first.
        while (queued.size > maxQueued) queued.removeFirst()
        return !ticking
    }

    /** @return true when the tick loop should be started (clears any flash). */
    @Synchronized
    fun cancelAll(): Boolean {
        queued.clear()
        generation++
        return !ticking
    }

    @Synchronized fun startTicking(nowMs: Double) {
        ticking = true
        lastChangeMs = nowMs
    }

    @Synchronized fun stopTicking() {
        ticking = false
    }

    @Synchronized
    fun advance(frameMs: Double, leadMs: Double): BeatVisualFrame {
        if (generation != seenGeneration) {
            seenGeneration = generation
            // Only clearing a lit beat counts as a change, so cancelling while dark does not delay
            // the idle stop.
            if (current != null) lastChangeMs = frameMs
            current = null
        }
        val deadline = frameMs + leadMs
        var changed = false
        // Every beat due by the deadline is consumed and only the last stays current, so several
        // due beats show as one flash.
        while (queued.firstOrNull()?.let { it.audibleHostMs <= deadline } == true) {
            current = queued.removeFirst()
            litFrameMs = frameMs
            changed = true
        }
        if (changed) lastChangeMs = frameMs
        return BeatVisualFrame(frameMs, current, litFrameMs)
    }

    @Synchronized
    fun peek(frameMs: Double): BeatVisualFrame =
        BeatVisualFrame(maxOf(frameMs, litFrameMs), current, litFrameMs)

    /** @return true when the loop stopped itself. */
    @Synchronized
    fun stopIfIdle(frameMs: Double): Boolean {
        // Written as a negated <= so a NaN elapsed time also stops the loop.
        if (queued.isEmpty() && !(frameMs - lastChangeMs <= idleStopMs)) {
            ticking = false
            return true
        }
        return false
    }

    val queuedCount: Int @Synchronized get() = queued.size
}
