package com.teldatec.beatlock.audio.core

/**
 * Audio-thread metronome core.
 *
 * Owns a [BeatGrid], reads timing from the current [EngineConfig], and produces
 * [ScheduledTick]s one horizon at a time: each call schedules the ticks that start
 * before the horizon sample, at their exact sample-time positions.
 */
class MetronomeScheduler(val sampleRate: Double) {

    /**
     * Fields are stored before the grid is re-timed. While stopped, only the stored config
     * changes, and the next start builds its grid from it.
     */
    var config: EngineConfig = EngineConfig.FALLBACK
        set(next) {
            val prev = field
            field = next
            // Re-time the live grid in place; the run is not restarted.
            if (isRunning) {
                if (next.subdivision != prev.subdivision) grid.setSubdivision(next.subdivision)
                if (next.swing != prev.swing) grid.setSwing(next.swing)
                if (next.pulseSeconds != prev.pulseSeconds) {
                    // The beat interval is in samples, e.g. a 0.5 s pulse at 48000 Hz gives 24000
                    // samples.
                    grid.setBeatInterval(next.pulseSeconds * sampleRate)
                }
            }
        }

    /**
     * Placeholder grid with zero origin and interval until the first start replaces it.
     */
    var grid: BeatGrid = BeatGrid(0.0, 0.0, 1)
        private set

    var isRunning: Boolean = false
        private set

    /** A preview run never carries the user timer. */
    var isPreview: Boolean = false
        private set

    /** Count-in and stop-rule plan for the current run. */
    var plan: TransportPlan = TransportPlan.idle()
        private set

    var playRules: PlayRules = PlayRules.NONE
        set(next) {
            val prev = field
            field = next
            // A changed stop rule discards the carried timer; a running user transport
            // adopts the new rule from the next whole beat.
            if (next.stopRule != prev.stopRule) {
                // Cleared even while stopped, so a resumed run never carries time measured under
                // another rule.
                timerCarry = TimerElapsed.ZERO
                if (isRunning && !isPreview && !reachedEnd) {
                    // If the current beat has already started (tickInBeat > 0), the new rule
                    // counts from the following beat.
                    plan.replaceRule(
                        next.stopRule,
                        grid.beatIndex + if (grid.tickInBeat > 0) 1 else 0,
                        config.meterBeats,
                    )
                    tracksUserTimer = next.stopRule != StopRule.None
                }
            }
        }

    /** Elapsed user-timer time carried into the next resumed run. */
    var timerCarry: TimerElapsed = TimerElapsed.ZERO
        private set
    /// Whether the current run carries the user timer.
    var tracksUserTimer: Boolean = false
        private set
    private var reachedEnd: Boolean = false

    /// Total phase nudge applied in the current run; reset at the start of every run.
    var phaseOffsetMs: Double = 0.0
        private set

    /// Downbeat rotation applied to the played beat number. Stored modulo
    /// `config.meterBeats`; 0 is the unrotated grid. Reset at the start of every run.
    var barShift: Int = 0
        private set

    /** Earliest sample for the first tick after a late-head press. */
    private var firstTickFloorSample: Double? = null

    /** Beat index of the last scheduled tick. */
    var lastHeardBeatIndex: Int? = null
        private set

    var startSample: Double = 0.0
        private set
    private var formalStartSample: Double? = null
    private var formalEndSample: Double? = null

    /** Summary of the run that just stopped. */
    var lastRunSummary: TransportSummary = TransportSummary.ZERO
        private set

    /** Why the last run stopped. */
    var stopCause: String = "none"
        private set

    val isUserTransportRunning: Boolean
        get() = isRunning && !isPreview

    fun start(
        firstBeatSample: Double,
        rules: PlayRules,
        preview: Boolean,
        resumesTimer: Boolean,
        playheadSample: Double? = null,
        press: PressStart? = null,
    ) {
        // Stops first so the previous run's summary and carried timer are captured before the grid
        // is replaced.
        stop(cause = "restart", playheadSample = playheadSample)
        grid = BeatGrid(
            firstBeatSample,
            config.pulseSeconds * sampleRate,
            config.subdivision,
            config.swing,
        )
        startSample = firstBeatSample
        phaseOffsetMs = 0.0
        barShift = 0
        firstTickFloorSample = null
        if (press != null) {
            grid.shiftOrigin(press.originShiftSamples)
            if (press.lateHead) {
                // Keep the first tick, but hold it until the start sample.
                firstTickFloorSample = firstBeatSample
            } else {
                // Skip to the first whole beat at or after the start sample.
                grid.skipPast(firstBeatSample)
                // Advances through the remaining subdivisions so the run opens on a beat.
                while (grid.tickInBeat != 0) grid.advance()
            }
        }
        // A preview run never receives the carried user timer.
        val carriesTimer = resumesTimer && !preview && rules.stopRule != StopRule.None
        plan = TransportPlan(
            countInBeats = TransportPlan.countInBeats(rules.countInBars, config.meterBeats),
            rule = rules.stopRule,
            carried = if (carriesTimer) timerCarry else TimerElapsed.ZERO,
        )
        tracksUserTimer = carriesTimer
        lastHeardBeatIndex = null
        formalStartSample = null
        formalEndSample = null
        reachedEnd = false
        isRunning = true
        // Set after the stop call above, which clears isPreview.
        isPreview = preview
    }

    /**
     * Schedule every tick whose sample falls before [horizonSample] into [out], at most
     * [MAX_TICKS_PER_CALL] ticks per call so a single call always stays bounded.
     */
    fun scheduleUpTo(horizonSample: Double, out: MutableList<ScheduledTick>): ScheduleOutcome {
        if (!isRunning) return ScheduleOutcome.CONTINUE
        if (reachedEnd) return ScheduleOutcome.REACHED_END
        var remaining = MAX_TICKS_PER_CALL
        // Runs at most MAX_TICKS_PER_CALL times. Ticks left before the horizon when the cap is
        // hit stay pending for the next call.
        while (remaining-- > 0) {
            // The floor-held time decides the horizon test, while the plan and the formal start
            // see the raw grid time.
            val sample = pendingSampleTime
            if (sample >= horizonSample) return ScheduleOutcome.CONTINUE
            // A tick the plan refuses ends the run; it is never emitted.
            if (!plan.admit(
                    grid.beatIndex, grid.tickInBeat == 0, grid.pendingSampleTime,
                    config.meterBeats, sampleRate,
                )
            ) {
                // The formal end is where the refused tick would have sounded.
                formalEndSample = sample
                reachedEnd = true
                return ScheduleOutcome.REACHED_END
            }
            // Recorded once, at the first tick with a non-negative formal beat.
            if (plan.formalBeat(grid.beatIndex) >= 0 && formalStartSample == null) {
                // Never earlier than the start sample, even when a press moved the origin back.
                formalStartSample = maxOf(startSample, grid.pendingSampleTime)
            }
            val tick = currentTick()
            out.add(tick)
            // Scheduled, not necessarily played yet.
            lastHeardBeatIndex = tick.beatIndex
            grid.advance()
        }
        return ScheduleOutcome.CONTINUE
    }

    /**
     * End the run, capturing the carried user timer (when this run tracks it) and the
     * [lastRunSummary]. Preview runs credit no formal seconds.
     *
     * Without a [playheadSample], the sample of the last heard beat stands in for the
     * audible position.
     */
    fun stop(natural: Boolean = false, cause: String = "internal", playheadSample: Double?) {
        if (isRunning) {
            stopCause = if (natural) "finished" else cause
            // Fallback position of the last heard beat, ignoring subdivision and the late-head
            // floor, e.g. origin 1000, beat 4, interval 24000 gives 97000.
            val audible = playheadSample
                ?: lastHeardBeatIndex?.let { heard ->
                    grid.originSample + heard * grid.beatIntervalSamples
                }
            if (tracksUserTimer) {
                timerCarry = plan.elapsed(lastHeardBeatIndex, audible, config.meterBeats, sampleRate)
            }
            lastRunSummary = TransportSummary(
                formalSeconds = if (isPreview) 0.0 else formalSeconds(audible, natural),
                timedRun = tracksUserTimer,
                timerCompleted = natural && reachedEnd && tracksUserTimer,
            )
            isRunning = false
            isPreview = false
        }
        // Cleared whether or not a run was active.
        tracksUserTimer = false
        formalStartSample = null
        formalEndSample = null
        reachedEnd = false
    }

    /** End the run naturally, with the same summary handling as [stop]. */
    fun finish(playheadSample: Double?) {
        if (isRunning) {
            // Captured before stop, because stop clears both flags.
            val carrying = tracksUserTimer
            val ended = reachedEnd
            stop(natural = true, playheadSample = playheadSample)
            // A user timer that ran to its end is used up and not carried further.
            if (carrying && ended) timerCarry = TimerElapsed.ZERO
        }
    }

    /**
     * Shift the grid origin by [deltaMs] without restarting the run, then skip any
     * pending tick at or before [floorSample]. Returns the total phase offset of the run.
     */
    fun nudgePhase(deltaMs: Double, floorSample: Double): Double {
        if (!isRunning || deltaMs.isFinite().not()) return phaseOffsetMs
        // Converts ms to samples, e.g. 10 ms at 48000 Hz is 480 samples.
        grid.shiftOrigin(deltaMs / 1000.0 * sampleRate)
        phaseOffsetMs += deltaMs
        // Runs after the shift so a grid moved back does not emit ticks at or before the floor
        // again.
        grid.skipPast(floorSample)
        return phaseOffsetMs
    }

    /**
     * Rotate which beat is heard as beat 1. Returns the new shift, or `null` while
     * stopped.
     */
    fun shiftDownbeat(beats: Int): Int? {
        if (!isRunning) return null
        return applyBarShift(barShift - beats)
    }

    /**
     * Make the beat nearest to [audibleSample] the downbeat. Returns the new shift, or
     * `null` while stopped or when the position or beat interval is unusable.
     */
    fun setDownbeatNear(audibleSample: Double): Int? {
        if (!isRunning || !(grid.beatIntervalSamples > 0.0) || audibleSample.isFinite().not()) {
            return null
        }
        // The first beat not yet started: the next one when mid-beat.
        val first = grid.beatIndex + if (grid.tickInBeat > 0) 1 else 0
        // Whole beats from that beat to the audible position, e.g. 1.6 intervals away rounds to 2.
        val nearest = Math.round(
            (audibleSample - (grid.originSample + first * grid.beatIntervalSamples)) /
                grid.beatIntervalSamples
        ).toInt()
        // Negated so that beat's formal beat plus the shift is 0 mod meter, making it beat 1.
        return applyBarShift(-plan.formalBeat(first + nearest))
    }

    private fun applyBarShift(raw: Int): Int {
        // Guards the modulo against a zero or negative meter.
        val beats = maxOf(1, config.meterBeats)
        // Keeps the result in [0, beats), e.g. raw -1 with 4 beats gives 3.
        barShift = ((raw % beats) + beats) % beats
        return barShift
    }

    private val pendingSampleTime: Double
        get() {
            val floor = firstTickFloorSample
            // After a late-head press the first tick is held back to the floor sample;
            // every later tick follows the grid.
            return if (floor != null && grid.tickIndex == 0) {
                maxOf(floor, grid.pendingSampleTime)
            } else grid.pendingSampleTime
        }

    /**
     * Seconds of formal (post-count-in) audio in the run. A natural stop ends at the
     * formal end; any other stop ends at the playhead, capped at the formal end.
     */
    private fun formalSeconds(playheadSample: Double?, natural: Boolean): Double {
        val formalStart = formalStartSample ?: return 0.0
        // A zero or NaN rate credits nothing instead of dividing by it.
        if (!(sampleRate > 0)) return 0.0
        val formalEnd = formalEndSample
        // Example: formal start 48000 and end 240000 at 48000 Hz give 4.0 s.
        val endSample = (
            if (natural) formalEnd ?: playheadSample else playheadSample?.let { audible ->
                formalEnd?.let { end -> minOf(audible, end) } ?: audible
            }
            ) ?: return 0.0
        return maxOf(0.0, endSample - formalStart) / sampleRate
    }

    private fun currentTick(): ScheduledTick {
        val formalBeat = plan.formalBeat(grid.beatIndex)
        val bpb = config.meterBeats
        // Count-in beats share the rotated bar position, so a shifted downbeat lands
        // on the voiced beat 1.
        val beatInBar = TransportPlan.beatInBar(barShift + formalBeat, bpb)
        val onBeat = grid.tickInBeat == 0
        val accent = config.accentLevel(beatInBar)
        val countIn = plan.isCountIn(grid.beatIndex)
        val voice = when {
            // Count-in voices beats only; its subdivisions are silent.
            countIn -> if (onBeat) ClickVoice.COUNT_IN else ClickVoice.SILENT
            // Accent 0 silences the whole beat, subdivisions included.
            accent == 0 -> ClickVoice.SILENT
            onBeat -> if (accent >= 2) ClickVoice.ACCENT else ClickVoice.NORMAL
            else -> when (config.subLevel(beatInBar, grid.tickInBeat)) {
                0 -> ClickVoice.SILENT
                2 -> ClickVoice.NORMAL
                else -> ClickVoice.SUB
            }
        }
        // Preview ticks report bar 0 of 0 and no deadline.
        val progress = if (isPreview) null else plan.barProgress(grid.beatIndex, bpb)
        return ScheduledTick(
            grid.tickIndex,
            grid.beatIndex,
            beatInBar,
            onBeat,
            voice,
            pendingSampleTime,
            countIn,
            formalBeat,
            progress?.bar ?: 0,
            progress?.bars ?: 0,
            if (isPreview) null else plan.deadlineSample,
            config.bpm,
        )
    }

    private companion object {
        const val MAX_TICKS_PER_CALL = 256
    }
}
