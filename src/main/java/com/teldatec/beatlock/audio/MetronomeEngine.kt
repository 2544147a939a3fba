package com.teldatec.beatlock.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import com.teldatec.beatlock.audio.core.AlignedStart
import com.teldatec.beatlock.audio.core.ClickPack
import com.teldatec.beatlock.audio.core.ClickSampleBank
import com.teldatec.beatlock.audio.core.EngineConfig
import com.teldatec.beatlock.audio.core.HostClockMapper
import com.teldatec.beatlock.audio.core.MetronomeScheduler
import com.teldatec.beatlock.audio.core.PlayRules
import com.teldatec.beatlock.audio.core.PressAnchor
import com.teldatec.beatlock.audio.core.PressStart
import com.teldatec.beatlock.audio.core.ScheduleOutcome
import com.teldatec.beatlock.audio.core.ScheduledBeat
import com.teldatec.beatlock.audio.core.ScheduledTick
import com.teldatec.beatlock.audio.core.StopRule
import com.teldatec.beatlock.audio.core.TimerElapsed
import com.teldatec.beatlock.audio.core.TransportSummary
import com.teldatec.beatlock.audio.core.VoiceGains
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Owns the AudioTrack, the audio render thread, and the voice mixer.
 *
 * Two layers render into the same output:
 *   - transport ticks placed by the scheduler,
 *   - preview voices mixed over them.
 *
 * Keeping them separate lets a preview share the render thread's clock and
 * look-ahead, and lets each layer be choked without touching the other.
 */
class MetronomeEngine(audioManager: AudioManager) {

    val sampleRate: Int
    val framesPerBurst: Int
    private val blockFrames: Int

    init {
        // The block spans whole bursts, at least MIN_BLOCK_FRAMES, so every
        // write is a burst-aligned multiple.
        val (outSampleRate, outFramesPerBurst) = AudioOutput.deviceParams(audioManager)
        sampleRate = outSampleRate
        framesPerBurst = outFramesPerBurst
        // The block is the smallest whole number of bursts covering MIN_BLOCK_FRAMES, and never
        // less than one burst. With 192-frame bursts that is 1 × 192 = 192 frames; with 48-frame
        // bursts it is ceil(64 / 48) = 2 bursts, so 96 frames.
        blockFrames = framesPerBurst * max(
            1, (MIN_BLOCK_FRAMES + framesPerBurst - 1) / framesPerBurst
        )
    }

    /** Beat visuals, scheduled from rendered beat heads. */
    val visuals = BeatVisualClock()

    /**
     * Property initialisers and init blocks run in textual order, so these must stay below the
     * init block that assigns sampleRate.
     */
    private val scheduler = MetronomeScheduler(sampleRate.toDouble())
    private val mapper = HostClockMapper(sampleRate.toDouble())
    private val scratch = ArrayList<ScheduledTick>()

    private val lock = Object()
    private val voices = ArrayList<Voice>()

    private var output: AudioOutput? = null
    private var desiredSoundId = EngineConfig.FALLBACK.soundId
    private var gains: VoiceGains = VoiceGains.UNITY

    private var framesRendered = 0L       // total frames rendered into blocks
    private var framesWrittenGlobal = 0L  // total frames written to the output

    private var runSerial = 0
    private var inBackground = false
    private var lastActiveNanos = System.nanoTime()
    /**
     * Volatile because the render thread reads it outside lock.
     */
    @Volatile private var fastTimestampPollUntilNanos = 0L
    // Bumped whenever pending tick events are cancelled: posted tick events are
    // skipped when their serial is no longer current, so they can't fire after stop.
    @Volatile private var tickEventSerial = 0

    /** Whether a touch-down time anchors the first beat (see [startUserPlay]). */
    @Volatile
    var pressAnchorEnabled: Boolean = true

    /** Delivered on the event thread shortly before the tick is audible. */
    var onTickRendered: ((RenderedTick) -> Unit)? = null
    /** Called with the running state and the bpm. */
    var onPlaybackActivity: ((Boolean, Double) -> Unit)? = null
    var onTransportStateChanged: ((Boolean, TimerElapsed, TransportSummary) -> Unit)? = null
    var onEngineError: ((EngineFailure) -> Unit)? = null

    /** The current click pack, built for one sound and one set of gains. */
    private var pack: ClickPack? = null
    /** Serialises [rebuildPackIfNeeded] calls: the synthesis runs outside
     *  [lock], so two overlapping rebuilds could otherwise publish out of order. */
    private val packBuildLock = Any()

    private val eventThread = HandlerThread("beatlock-events").apply { start() }
    private val events = Handler(eventThread.looper)

    // ---- LIFECYCLE ----

    /** Build the output and the click pack now, not on the first press. */
    fun prepare() {
        synchronized(lock) {
            ensureOutput()
            ensurePack()
        }
    }

    /** Stop the transport, drop all voices and let go of the output. */
    fun teardown() {
        synchronized(lock) {
            if (scheduler.isRunning) {
                val wasUser = scheduler.isUserTransportRunning
                scheduler.stop(cause = "teardown", playheadSample = framesRendered.toDouble())
                // Only a user transport reports a state change; a preview stops silently.
                if (wasUser) notifyTransportLocked(false)
            }
            // Setting output to null makes the render thread release its track on its next pass.
            cancelPendingTickEventsLocked()
            voices.clear()
            output = null
        }
    }

    fun setInBackground(background: Boolean) {
        synchronized(lock) {
            inBackground = background
            lastActiveNanos = System.nanoTime()
        }
    }

    // ---- CONFIG ----

    fun setConfig(next: EngineConfig, source: String = "setConfig") {
        val wasRunning: Boolean
        synchronized(lock) {
            val old = scheduler.config
            if (old.bpm != next.bpm || old.meterBeats != next.meterBeats
                || old.subdivision != next.subdivision
            ) {
                Log.i(TAG, "setConfig [$source] bpm ${"%.1f".format(Locale.ROOT, old.bpm)}→${"%.1f".format(Locale.ROOT, next.bpm)} " +
                        "meter ${old.meterBeats}→${next.meterBeats} " +
                        "sub ${old.subdivision}→${next.subdivision} " +
                        "running ${scheduler.isUserTransportRunning}")
            }
            scheduler.config = next
            desiredSoundId = next.soundId
            wasRunning = scheduler.isUserTransportRunning
        }
        // The pack is rebuilt outside lock, so a slow synthesis does not stall the render thread.
        rebuildPackIfNeeded()
        if (wasRunning) {
            val onActivity = onPlaybackActivity
            if (onActivity != null) {
                val bpm = next.bpm
                // The bpm is captured now, so the event reports this config even if another lands
                // before it runs.
                events.post { onActivity(true, bpm) }
            }
        }
    }

    /** The scheduler's current config. */
    val currentConfig: EngineConfig
        get() = synchronized(lock) { scheduler.config }

    /** Set the play rules used by the next user start. */
    fun setPlayRules(next: PlayRules) {
        synchronized(lock) { scheduler.playRules = next }
    }

    /** Set the per-voice gains (clamped); the pack is rebuilt once if they changed. */
    fun setVoiceGains(next: VoiceGains) {
        synchronized(lock) { gains = next.clamped() }
        rebuildPackIfNeeded()
    }

    // ---- TRANSPORT ----

    /** Whether the user transport is playing. */
    val isTransportRunning: Boolean
        get() = synchronized(lock) { scheduler.isUserTransportRunning }

    /**
     * Start a user play with the current play rules.
     *
     * Pass [touchDownNanos] (System.nanoTime() at the press) to anchor the
     * first beat to the touch when [pressAnchorEnabled] is set.
     */
    fun startUserPlay(touchDownNanos: Long? = null) {
        synchronized(lock) {
            startLocked(scheduler.playRules, preview = false, resumesTimer = true,
                touchDownNanos = touchDownNanos)
        }
    }

    /**
     * Start a user play whose beat 0 is audible at [targetAudibleMs] (nanoTime ms), or at the
     * first grid beat after it when that is sooner than the output can play. Returns the ms at
     * which beat 0 will be audible.
     */
    fun startAligned(targetAudibleMs: Double): Double = synchronized(lock) {
        // The output comes first: its clock mapping turns the target time into a frame.
        ensureOutput()
        val earliest = (framesRendered + safetyMarginFrames).toDouble()
        val target = mapper.sampleAt((targetAudibleMs * 1_000_000.0).toLong()) ?: earliest
        val firstBeat = AlignedStart.firstBeatSample(
            target, earliest, scheduler.config.pulseSeconds * sampleRate
        )
        startLocked(scheduler.playRules, preview = false, resumesTimer = true, alignedBeat = firstBeat)
        audibleMsLocked(firstBeat)
    }

    /** Stop the transport only. Preview voices are allowed to finish. */
    fun stop() {
        synchronized(lock) {
            if (scheduler.isRunning) {
                val wasPreview = scheduler.isPreview
                scheduler.stop(cause = "stopUser", playheadSample = framesRendered.toDouble())
                chokeLayerLocked(LAYER_MAIN, framesRendered)
                cancelPendingTickEventsLocked()
                // Preview transports do not report a stop, matching startLocked, which notifies
                // only user starts.
                if (!wasPreview) notifyTransportLocked(false)
            }
        }
    }

    /** Toggle; returns the resulting running state. */
    fun toggle(touchDownNanos: Long? = null): Boolean {
        // The check and the stop or start take the lock separately, so the state can change
        // between them.
        if (isTransportRunning) {
            stop()
            return false
        }
        return try {
            startUserPlay(touchDownNanos)
            true
        } catch (error: Throwable) {
            // A failed start is reported through onEngineError instead of being thrown, and toggle
            // returns false.
            reportStartFailure("play", error)
            false
        }
    }

    /** Play one bar as a preview unless the user transport is running. */
    fun previewBar() {
        synchronized(lock) {
            if (!scheduler.isUserTransportRunning) {
                startLocked(PlayRules(0, StopRule.AfterBars(1)), preview = true, resumesTimer = false)
            }
        }
    }

    /**
     * Audition a sound without changing the active pack. Its two clicks are
     * built with the current voice gains and play a quarter second apart on
     * the preview layer.
     */
    fun previewSound(soundId: String) {
        // Gains are snapshotted so the synthesis can run without holding the lock.
        val gains = synchronized(lock) { this.gains }
        val (accent, regular) = ClickSampleBank.previewPair(soundId, gains, sampleRate)
        synchronized(lock) {
            ensureOutput()
            val start = framesRendered + safetyMarginFrames
            // Earlier preview voices are choked before the new ones are added, so the new clicks
            // are not removed.
            chokeLayerLocked(LAYER_PREVIEW, framesRendered)
            voices.add(Voice(accent, start, LAYER_PREVIEW))
            // The second click starts a quarter second after the accent ends, not after it starts.
            // At 48 kHz that gap is 12,000 frames.
            voices.add(Voice(regular, start + accent.size + (sampleRate * 0.25).toLong(), LAYER_PREVIEW))
            lastActiveNanos = System.nanoTime()
        }
    }

    /**
     * Queue [click] [clickCount] times on the preview layer, the first [delaySeconds] after the
     * safety margin and then every [intervalSeconds]. Returns the frames they are scheduled at.
     */
    fun playProbe(click: FloatArray, delaySeconds: Double, intervalSeconds: Double, clickCount: Int): List<Long> =
        synchronized(lock) {
            ensureOutput()
            chokeLayerLocked(LAYER_PREVIEW, framesRendered)
            val first = framesRendered + safetyMarginFrames + (delaySeconds * sampleRate).toLong()
            lastActiveNanos = System.nanoTime()
            List(clickCount) { i ->
                val frame = first + (i * intervalSeconds * sampleRate).toLong()
                voices.add(Voice(click, frame, LAYER_PREVIEW))
                frame
            }
        }

    // ---- PHASE & DOWNBEAT ----

    fun nudgePhase(deltaMs: Double): Double =
        synchronized(lock) { scheduler.nudgePhase(deltaMs, framesRendered.toDouble()) }

    fun shiftDownbeat(beats: Int): Int? =
        synchronized(lock) {
            val shift = scheduler.shiftDownbeat(beats)
            if (shift != null) Log.i(TAG, "downbeat shift $shift/${scheduler.config.meterBeats}")
            shift
        }

    /**
     * Place the downbeat at the pulse nearest to now. Null without a mapper
     * sample or when the scheduler makes no shift.
     */
    fun markDownbeatNow(): Int? = synchronized(lock) {
        val pos = mapper.sampleAt(System.nanoTime()) ?: return@synchronized null
        scheduler.setDownbeatNear(pos)?.also {
            Log.i(TAG, "downbeat shift $it/${scheduler.config.meterBeats}")
        }
    }

    // ---- SESSION & FAILURE ----

    /** Audio route changed. Do not let a previous device/timestamp bridge a new route. */
    fun handleRouteChange() {
        synchronized(lock) {
            mapper.forgetLatencyHistory()
            // The fast timestamp window reopens after a route change, so the new route's latency
            // is learned quickly.
            fastTimestampPollUntilNanos = System.nanoTime() + FAST_TIMESTAMP_POLL_NS
        }
    }

    /**
     * A native audio interruption arrived: choke both layers, cancel the
     * pending tick events and stop a running transport.
     */
    fun handleInterruption(cause: String) {
        synchronized(lock) {
            chokeLayerLocked(LAYER_MAIN, framesRendered)
            chokeLayerLocked(LAYER_PREVIEW, framesRendered)
            cancelPendingTickEventsLocked()
            // The return leaves the function, so the log line below is written only when a
            // transport was actually stopped.
            if (!scheduler.isRunning) return
            val wasUser = scheduler.isUserTransportRunning
            scheduler.stop(cause = cause, playheadSample = framesRendered.toDouble())
            if (wasUser) notifyTransportLocked(false)
        }
        Log.i(TAG, "transport stopped: $cause")
    }

    fun reportStartFailure(context: String, error: Throwable) {
        Log.e(TAG, "start failed ($context)", error)
        val handler = onEngineError ?: return
        val failure = EngineFailure.from(context, error)
        events.post { handler(failure) }
    }

    // ---- DIAGNOSTICS ----

    /** One burst period in ms. */
    val ioBufferMs: Double
        get() = framesPerBurst.toDouble() / sampleRate.toDouble() * 1000.0

    /** Margin between the render position and the first scheduled beat. */
    val safetyMarginMs: Double
        get() = safetyMarginFrames.toDouble() / sampleRate.toDouble() * 1000.0

    /** Output latency from hardware timestamps, otherwise from the buffer size. */
    val outputLatencyMs: Double
        get() = synchronized(lock) { outputLatencyLocked() }

    /** The audible time in ms (nanoTime clock) of an output frame. */
    fun audibleMsAt(frame: Long): Double = synchronized(lock) { audibleMsLocked(frame.toDouble()) }

    /** The current output's routed device, or null. */
    fun routedDevice(): AudioDeviceInfo? = synchronized(lock) {
        val out = output ?: return@synchronized null
        // routedDevice may throw on a released track, so that case yields null.
        runCatching { out.track.routedDevice }.getOrNull()
    }

    /** Session shape for the diagnostics page. */
    fun diagnostics(routeDescription: String): Map<String, Any> = synchronized(lock) {
        val out = output
        val outputLatency = outputLatencyLocked()
        val route = buildString {
            append("AudioTrack")
            if (out != null) {
                append(if (out.lowLatency) " lowLatency" else " normal")
                append(" buf ${out.bufferFrames}/${out.capacityFrames}")
                append(" xrun ${out.underrunCount}")
            } else append(" idle")
            append(" → $routeDescription")
        }
        mapOf(
            "sampleRate" to sampleRate.toDouble(),
            "ioBufferMs" to ioBufferMs,
            "outputLatencyMs" to outputLatency,
            "inputLatencyMs" to 0.0,
            "syncCompensationMs" to outputLatency,
            "safetyMarginMs" to safetyMarginMs,
            "lookAheadMs" to blockFrames.toDouble() / sampleRate.toDouble() * 1000.0,
            "engineRunning" to (out != null),
            "sessionRoute" to route,
            "transportRunning" to scheduler.isUserTransportRunning,
            "underrunCount" to (out?.underrunCount ?: 0),
            "framesPerBurst" to framesPerBurst,
            "bufferSizeFrames" to (out?.bufferFrames ?: 0),
            "bufferCapacityFrames" to (out?.capacityFrames ?: 0),
            "lowLatencyPath" to (out?.lowLatency ?: false),
            "hasHardwareTimestamp" to mapper.hasTimestamp,
            "stopCause" to scheduler.stopCause
        )
    }

    // ---- INTERNALS ----

    private fun startLocked(
        rules: PlayRules,
        preview: Boolean,
        resumesTimer: Boolean,
        touchDownNanos: Long? = null,
        alignedBeat: Double? = null
    ) {
        ensureOutput()
        ensurePack()
        // Voices of the previous transport are choked before the new start.
        chokeLayerLocked(LAYER_MAIN, framesRendered)
        cancelPendingTickEventsLocked()

        // runSerial tags beat visuals with the run they belong to.
        runSerial++
        val firstBeat = framesRendered + safetyMarginFrames
        // Press anchor: a user start with a touch-down time places beat 0
        // from the touch instead of the grid.
        val anchored = !preview && touchDownNanos != null && pressAnchorEnabled
        // The non-null assertion holds because anchored is true only when touchDownNanos is non-null.
        val anchor = if (anchored) pressStartLocked(touchDownNanos!!, firstBeat) else null
        scheduler.start(alignedBeat ?: firstBeat.toDouble(), rules, preview, resumesTimer, framesRendered.toDouble(), anchor)
        lastActiveNanos = System.nanoTime()
        if (!preview) notifyTransportLocked(true)
    }

    /**
     * Returns the press anchor for a start, or null when the scheduler's own
     * grid placement stands (touch-down age outside 0..500 ms, or no mapper
     * sample yet).
     */
    private fun pressStartLocked(touchDownNanos: Long, firstBeat: Long): PressStart? {
        // A negative age (touch in the future) or one over 500 ms leaves placement to the
        // scheduler.
        val ageMs = (System.nanoTime() - touchDownNanos) / 1_000_000.0
        if (ageMs < 0.0 || ageMs > 500.0) {
            Log.i(TAG, "press anchor skipped: touch-down age ${"%.1f".format(Locale.ROOT, ageMs)} ms")
            return null
        }
        val beatZeroAudibleNs = mapper.audibleNanos(firstBeat.toDouble()) ?: return null
        val latencyMs = outputLatencyLocked()
        // The plan works on the touch axis: audible time minus output latency.
        val beatZeroAudibleMs = beatZeroAudibleNs / 1_000_000.0 - latencyMs
        val touchUptimeMs = touchDownNanos / 1_000_000.0
        val plan = PressAnchor.plan(
            touchUptimeMs,
            beatZeroAudibleMs,
            latencyMs,
            scheduler.config.pulseSeconds * 1000.0,
            scheduler.config.subdivision
        )
        Log.i(TAG, "press anchor: touch age ${"%.1f".format(Locale.ROOT, ageMs)} ms " +
            "latency ${"%.1f".format(Locale.ROOT, latencyMs)} ms " +
            "late ${"%.1f".format(Locale.ROOT, plan.lateMs)} ms " +
            "beat0 ${if (plan.lateHead) "late" else "dropped"}")
        // The origin shift is derived from the same touch-axis beat-zero time passed to the plan.
        return PressStart(plan.originShiftSamples(beatZeroAudibleMs, sampleRate.toDouble()), plan.lateHead)
    }

    private fun finishLocked(endFrame: Long) {
        // Read before finish, which clears it: a preview ends silently, as in stop().
        val wasPreview = scheduler.isPreview
        scheduler.finish(endFrame.toDouble())
        cancelPendingTickEventsLocked()
        if (!wasPreview) notifyTransportLocked(false)
    }

    private fun cancelPendingTickEventsLocked() {
        tickEventSerial++
        visuals.cancelAll()
    }

    /** Collect the event under the lock, deliver it on the event thread. */
    private fun notifyTransportLocked(running: Boolean) {
        val carry = scheduler.timerCarry
        val summary = if (running)
            // A starting transport reports zero elapsed time; a stopping one reports the
            // scheduler's last run summary.
            TransportSummary(0.0, scheduler.tracksUserTimer, false)
        else
            scheduler.lastRunSummary
        val bpm = scheduler.config.bpm
        val onTransport = onTransportStateChanged
        val onActivity = onPlaybackActivity
        // Callbacks are read under the lock but invoked on the event thread, so listeners never
        // run holding lock.
        events.post {
            onTransport?.invoke(running, carry, summary)
            onActivity?.invoke(running, bpm)
        }
    }

    /**
     * Schedules the visuals for beat heads and posts the tick event
     * [TICK_EVENT_LEAD_MS] before the tick is audible.
     */
    private fun emitTickLocked(tick: ScheduledTick) {
        val audibleMs = audibleMsLocked(tick.sampleTime)
        if (tick.isBeatHead) {
            visuals.schedule(
                ScheduledBeat(
                    tick.tickIndex,
                    tick.beatIndex,
                    tick.beatInBar,
                    tick.voice.accentLevel,
                    tick.isCountIn,
                    false,
                    tick.tempoBpm,
                    1000.0 * (scheduler.grid.beatIntervalSamples / sampleRate),
                    audibleMs,
                    runSerial
                )
            )
        }
        // Visuals are scheduled for beat heads even when no tick listener is set.
        if (onTickRendered == null) return
        val tickForEvent = RenderedTick(
            tick,
            hostMsLocked(tick.sampleTime),
            tick.timerDeadlineSample?.let { hostMsLocked(it.toDouble()) } ?: 0.0
        )
        // The serial is captured now, so a cancel that bumps tickEventSerial before the delay runs
        // out silences this event.
        val serial = tickEventSerial
        // Delay until TICK_EVENT_LEAD_MS before audibility, on the nanoTime millisecond axis. A
        // tick audible 35 ms from now is posted after 15 ms; a late one is clamped to 0 and posted
        // at once.
        val delayMs = max(0.0, audibleMs - TICK_EVENT_LEAD_MS - System.nanoTime() / 1_000_000.0)
        events.postDelayed({
            if (tickEventSerial == serial) onTickRendered?.invoke(tickForEvent)
        }, Math.round(delayMs))
    }

    /** Frames→host-ms; falls back to a projection from the written frames while the mapper has no estimate. */
    private fun hostMsLocked(sample: Double): Double =
        mapper.hostMs(sample) ?: (System.nanoTime() / 1_000_000.0 + (sample - framesWrittenGlobal) / sampleRate * 1000.0)

    /** Frames→audible-ms. */
    private fun audibleMsLocked(sample: Double): Double =
        mapper.audibleNanos(sample)?.let { it / 1_000_000.0 }
            ?: (hostMsLocked(sample) + outputLatencyLocked())

    /**
     * Without timestamps, latency is the buffer length; 960 frames at 48 kHz gives 20 ms. With no
     * output it is 0.
     */
    private fun outputLatencyLocked(): Double =
        if (mapper.hasTimestamp) mapper.outputLatencyMs
        else (output?.bufferFrames ?: 0).toDouble() / sampleRate * 1000.0

    /** Regenerate the click pack if sound or gains changed.
     *  The synthesis runs outside [lock]; [packBuildLock] keeps concurrent
     *  callers from publishing stale packs, and [lock] is only taken for the
     *  snapshot and the final swap. */
    private fun rebuildPackIfNeeded() {
        synchronized(packBuildLock) {
            val (soundId, gains) = synchronized(lock) {
                // Because synchronized is inline, this return leaves rebuildPackIfNeeded entirely
                // and releases both locks. Nothing is synthesised when sound and gains already
                // match.
                if (pack?.soundId == desiredSoundId && pack?.gains == this.gains) return
                desiredSoundId to this.gains
            }
            val fresh = ClickSampleBank.pack(soundId, gains, sampleRate)
            synchronized(lock) {
                // A newer config may have landed while we synthesised;
                // only publish if the caller's snapshot is still the current one.
                if (desiredSoundId == soundId && this.gains == gains) pack = fresh
            }
        }
    }

    /**
     * This runs under lock and synthesises inline, so a start that follows always has a matching
     * pack.
     */
    private fun ensurePack() {
        if (pack?.soundId != desiredSoundId || pack?.gains != gains) {
            pack = ClickSampleBank.pack(desiredSoundId, gains, sampleRate)
        }
    }

    private fun ensureOutput() {
        if (output != null) return
        // The new track's base frame is framesRendered, keeping the frame axis continuous after
        // idle-out or teardown.
        val fresh = AudioOutput.create(sampleRate, framesPerBurst, framesRendered)
        attachOutputLocked(fresh)
        Thread({ renderLoop(fresh) }, "beatlock-audio").start()
    }

    /**
     * Make [fresh] the current output. Its frame count continues from
     * [framesRendered], and the clock mapper starts over for it.
     */
    private fun attachOutputLocked(fresh: AudioOutput) {
        output = fresh
        framesWrittenGlobal = framesRendered
        mapper.reset()
        // The mapper is seeded right away, so frame-to-time conversion works before the first
        // hardware timestamp.
        mapper.estimate(framesRendered, System.nanoTime(), fresh.bufferFrames)
        lastActiveNanos = System.nanoTime()
    }

    // ---- RENDER LOOP ----

    private fun renderLoop(started: AudioOutput) {
        // Urgent-audio priority keeps writes on time and avoids underruns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioOutput = started
        val block = FloatArray(blockFrames)
        var assessNanos = System.nanoTime()
        val startNanos = System.nanoTime()
        var lastTimestampNanos = 0L

        while (true) {
            // Only rendering happens under the lock. The blocking write below runs outside it, so
            // callers are not held for a whole buffer period.
            val released: Boolean = synchronized(lock) {
                // Teardown, idle-out or recovery can replace or clear the output. The thread that
                // owns the old track releases it and exits, so each track has exactly one
                // releasing thread.
                if (output !== track) {
                    true // this track is no longer the current output
                } else if (shouldIdleOutLocked()) {
                    // Clearing output here means the next ensureOutput builds a fresh track and
                    // starts a new render thread.
                    output = null
                    Log.i(TAG, "audio output idled out")
                    true
                } else {
                    renderBlockLocked(block, blockFrames)
                    false
                }
            }
            if (released) {
                track.release()
                return
            }

            val ok = track.write(block, blockFrames)
            if (!ok) {
                track.release()
                // Null means another output took over or recreation failed; either way this thread
                // stops.
                track = recoverOutput(track) ?: return // nothing left to drive
                continue
            }

            val writtenAtNanos = System.nanoTime()
            synchronized(lock) {
                // baseFrame was framesRendered when the track was created, so this count continues
                // the global frame axis across recreated tracks.
                framesWrittenGlobal = track.baseFrame + track.framesWritten
            }

            // Session timestamps are the precise transport anchor. Poll them
            // quickly at startup and right after an output-route change, then relax.
            val fastWindow = writtenAtNanos - startNanos < FAST_TIMESTAMP_POLL_NS ||
                writtenAtNanos < fastTimestampPollUntilNanos
            val minInterval = if (fastWindow) 100_000_000L else 1_000_000_000L
            if (writtenAtNanos - lastTimestampNanos >= minInterval) {
                track.readTimestamp()?.let { (position, nanos) ->
                    synchronized(lock) {
                        // A timestamp from a track that is no longer current must not feed the
                        // mapper of its replacement.
                        if (output === track) {
                            mapper.onTimestamp(position, nanos, framesWrittenGlobal, System.nanoTime())
                        }
                    }
                }
                // The poll time advances even when no timestamp was returned, so a failing read is
                // retried only after the interval.
                lastTimestampNanos = writtenAtNanos
            }

            // Adaptive buffer growth: check the underrun counter at most every 500 ms.
            if (writtenAtNanos - assessNanos >= 500_000_000L) {
                // Assessed at most every 500 ms, as measured by writtenAtNanos.
                track.tuneForUnderruns()
                assessNanos = writtenAtNanos
            }
        }
    }

    /**
     * Recover from a write failure: if the dead track is still current, recreate
     * the AudioTrack; if that fails, clear audible state, stop the transport and
     * report the failure. Returns the replacement, or null if nothing remains to drive.
     */
    private fun recoverOutput(deadTrack: AudioOutput): AudioOutput? {
        synchronized(lock) {
            // If the dead track is no longer current, its replacement already has its own render
            // thread.
            if (output !== deadTrack) return null
            try {
                val fresh = AudioOutput.create(sampleRate, framesPerBurst, framesRendered)
                attachOutputLocked(fresh)
                Log.w(TAG, "audio output recreated after write failure")
                return fresh
            } catch (error: Throwable) {
                // No output to carry a voice or tick — clear audible state and say so.
                output = null
                voices.clear()
                cancelPendingTickEventsLocked()
                if (scheduler.isRunning) {
                    val wasUser = scheduler.isUserTransportRunning
                    scheduler.stop(cause = "outputFailed", playheadSample = framesRendered.toDouble())
                    if (wasUser) notifyTransportLocked(false)
                }
                reportStartFailure("play", error)
                return null
            }
        }
    }

    /** An idle output is released after 180 s in the foreground, 3 s in the background. */
    private fun shouldIdleOutLocked(): Boolean {
        // An output is never idled out while the transport runs or any voice is still queued.
        if (scheduler.isRunning || voices.isNotEmpty()) return false
        val timeout = if (inBackground) IDLE_TIMEOUT_BACKGROUND_NS else IDLE_TIMEOUT_FOREGROUND_NS
        // For example, in the background the output goes after 3 s without activity.
        return System.nanoTime() - lastActiveNanos > timeout
    }

    private fun renderBlockLocked(block: FloatArray, frames: Int) {
        val start = framesRendered
        val end = start + frames
        scratch.clear()
        val outcome = scheduler.scheduleUpTo(end.toDouble(), scratch)

        val activePack = pack
        for (tick in scratch) {
            val data = activePack?.pcm(tick.voice)
            // A tick whose frame lies before this block starts at the block start, so it is still
            // heard in full. Keeping the earlier frame would make mixLocked skip the head of the
            // click.
            if (data != null) addVoiceLocked(data, max(tick.frame, start), LAYER_MAIN)
            emitTickLocked(tick)
        }

        // The run ends at this block's start frame, after its ticks have already been queued as
        // voices.
        if (outcome == ScheduleOutcome.REACHED_END) finishLocked(start)

        block.fill(0f, 0, frames)
        mixLocked(block, frames, start)

        // framesRendered moves only after scheduling and mixing, so every frame used within this
        // block is measured from the block start.
        framesRendered = end
        // lastActiveNanos is refreshed only while something is playing, so the idle timeout counts
        // from the last audible block.
        if (scheduler.isRunning || voices.isNotEmpty()) {
            lastActiveNanos = System.nanoTime()
        }
    }

    private fun addVoiceLocked(buffer: FloatArray, start: Long, layer: Int) {
        // Same-layer retrigger: fade out whatever is already sounding so
        // rapid retriggers cannot stack into clipping.
        for (voice in voices) {
            // Only unchoked voices that began earlier are cut. A voice starting at the same frame
            // survives, and an earlier choke point is never pushed later.
            if (voice.layer == layer && voice.chokeAt == Long.MAX_VALUE && voice.start < start) {
                voice.chokeAt = start
            }
        }
        voices.add(Voice(buffer, start, layer))
    }

    private fun chokeLayerLocked(layer: Int, quantumFrame: Long) {
        val iterator = voices.iterator()
        while (iterator.hasNext()) {
            val voice = iterator.next()
            if (voice.layer != layer) continue
            // Voices that have not yet sounded at the cut are removed outright; sounding ones fade
            // from there. The min keeps any earlier choke.
            if (voice.start >= quantumFrame) {
                iterator.remove() // not yet started: drop it
            } else {
                voice.chokeAt = min(voice.chokeAt, quantumFrame)
            }
        }
    }

    private fun mixLocked(block: FloatArray, frames: Int, blockStart: Long) {
        val blockEnd = blockStart + frames
        val iterator = voices.iterator()
        while (iterator.hasNext()) {
            val voice = iterator.next()
            val end = voice.end
            var frame = max(blockStart, voice.start)
            val stop = min(blockEnd, end)
            while (frame < stop) {
                // This fits an Int because frame stays below voice.start + pcm.size.
                val index = (frame - voice.start).toInt()
                var sample = voice.pcm[index]
                if (frame >= voice.chokeAt) {
                    // Linear fade over FADE_FRAMES — a hard cut is an audible click.
                    sample *= 1f - (frame - voice.chokeAt).toFloat() / FADE_FRAMES.toFloat()
                }
                block[(frame - blockStart).toInt()] += sample
                frame++
            }
            // A voice ending exactly at the block end is done and is dropped here.
            if (end <= blockEnd) iterator.remove()
        }

        // Overlapping full-amplitude voices can peak above unity; clamp
        // instead of relying on DAC saturation. Both layers' sums pass through here.
        for (i in 0 until frames) {
            val value = block[i]
            if (value > 1f) block[i] = 1f else if (value < -1f) block[i] = -1.0f
        }
    }

    private class Voice(val pcm: FloatArray, val start: Long, val layer: Int) {
        /** Gain fades to 0 from here over [FADE_FRAMES]; MAX_VALUE = no choke. */
        var chokeAt: Long = Long.MAX_VALUE
        val end: Long
            get() {
                val naturalEnd = start + pcm.size
                // The choke end is computed only when chokeAt is set, because Long.MAX_VALUE +
                // FADE_FRAMES would overflow to a negative end.
                val chokeEnd = if (chokeAt == Long.MAX_VALUE) Long.MAX_VALUE else chokeAt + FADE_FRAMES
                return min(naturalEnd, chokeEnd)
            }
    }

    companion object {
        const val TICK_EVENT_LEAD_MS: Double = 20.0
        private const val TAG = "BeatLockAudio"
        private const val LAYER_MAIN = 0
        private const val LAYER_PREVIEW = 1
        // Look-ahead block floor, rounded up to whole bursts.
        private const val MIN_BLOCK_FRAMES = 64
        private const val SAFETY_MARGIN_SECONDS = 0.003
        private const val FADE_FRAMES = 96L
        private const val FAST_TIMESTAMP_POLL_NS = 2_000_000_000L
        private const val IDLE_TIMEOUT_FOREGROUND_NS = 180_000_000_000L
        private const val IDLE_TIMEOUT_BACKGROUND_NS = 3_000_000_000L
    }

    /**
     * At 48 kHz the margin is 48000 × 0.003 = 144 frames.
     */
    private val safetyMarginFrames: Long
        get() = (sampleRate * SAFETY_MARGIN_SECONDS).toLong()
}
