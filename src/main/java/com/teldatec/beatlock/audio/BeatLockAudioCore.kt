/*
 * Builds the process's audio objects once, in dependency order, and wires them together. The
 * listen controller reads the offset for whichever route the monitor reports, and the calibrator
 * shares the engine and the listen controller. Stored settings for press anchoring and flash
 * display lead are pushed into the engine at construction and again on every change. Engine
 * playback activity is posted to the main thread, where it starts or stops the playback service
 * and switches route polling. All callers reach the same instance through get.
 */
package com.teldatec.beatlock.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Process-wide holder for the metronome pipeline: the engine, the route monitor,
 * the per-route calibration store, the listen controller and the latency
 * calibrator. Created once through [get] and shared by everything in the process.
 */
class BeatLockAudioCore private constructor(context: Context) {

    // Application context, held for the process lifetime by the singleton.
    @Suppress("StaticFieldLeak")
    val appContext: Context = context.applicationContext

    /**
     * One AudioManager is shared by the engine and the route monitor.
     */
    private val audioManager =
        appContext.getSystemService(AudioManager::class.java)!!

    /**
     * The engine is created first because the route monitor, listen controller and calibrator all
     * take it.
     */
    val engine = MetronomeEngine(audioManager)
    val routes = AudioRouteMonitor(appContext, audioManager, engine)
    val calibrations = RouteCalibrationStore(appContext)

    /**
     * The lambda reads the current route and its stored calibration each time it is invoked, not
     * once here, so a route change or a new calibration needs no new controller.
     */
    val listen = ListenController(
        engine = engine,
        correctionMs = { calibrations.resolve(routes.currentRoute()).offsetMs }
    )
    /**
     * The calibrator gets this same listen controller so it can stop listen mode before measuring.
     */
    val calibrator = LatencyCalibrator(engine, listen)

    /**
     * Main-looper handler used for route start-up and for playback-activity reactions.
     */
    private val main = Handler(Looper.getMainLooper())

    private val settings: SharedPreferences =
        appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)

    /** Press anchoring is on by default; changes are stored and applied to the engine. */
    var pressAnchorEnabled: Boolean
        get() = settings.getBoolean(KEY_PRESS_ANCHOR, true)
        set(value) {
            // apply() writes asynchronously, and the engine is updated straight away without
            // waiting for the write.
            settings.edit().putBoolean(KEY_PRESS_ANCHOR, value).apply()
            engine.pressAnchorEnabled = value
        }

    /** Stored beat-flash display lead in ms, clamped to the allowed range. */
    val beatFlashDisplayLeadMs: Double
        get() = clampDisplayLead(
            settings.getFloat(KEY_FLASH_DISPLAY_LEAD, DISPLAY_LEAD_DEFAULT_MS.toFloat()).toDouble()
        )

    /**
     * Returns the clamped value actually stored, e.g. 250 gives 100 and NaN gives 16.
     */
    fun setBeatFlashDisplayLeadMs(ms: Double): Double {
        val clamped = clampDisplayLead(ms)
        settings.edit().putFloat(KEY_FLASH_DISPLAY_LEAD, clamped.toFloat()).apply()
        engine.visuals.displayLeadMs = clamped
        return clamped
    }

    /**
     * Runs after every property initializer above, so the stored settings reach an engine that
     * already exists.
     */
    init {
        engine.pressAnchorEnabled = pressAnchorEnabled
        engine.visuals.displayLeadMs = beatFlashDisplayLeadMs

        // The body is posted to the main looper, so the service call and polling change run on the
        // main thread whatever thread the engine calls from.
        engine.onPlaybackActivity = { playing, bpm ->
            main.post {
                if (playing) {
                    MetronomePlaybackService.start(appContext, bpm)
                } else {
                    MetronomePlaybackService.stop()
                }
                // Route polling follows playback: on while playing, off once stopped.
                routes.setPolling(playing)
            }
        }

        // Start route monitoring on the main thread.
        main.post { routes.start() }
    }

    companion object {
        private const val SETTINGS_NAME = "beatlock.audio"
        private const val KEY_PRESS_ANCHOR = "beatlock.pressAnchor.enabled"
        private const val KEY_FLASH_DISPLAY_LEAD = "beatlock.flash.displayLeadMs"

        /** Default beat-flash display lead, in ms. */
        const val DISPLAY_LEAD_DEFAULT_MS = 16.0
        private const val DISPLAY_LEAD_MIN_MS = -50.0
        private const val DISPLAY_LEAD_MAX_MS = 100.0

        /**
         * Non-finite input (NaN, ±∞) falls back to the default instead of being clamped; finite
         * input is clamped, e.g. -80 becomes -50.
         */
        fun clampDisplayLead(ms: Double): Double =
            if (ms.isFinite()) ms.coerceIn(DISPLAY_LEAD_MIN_MS, DISPLAY_LEAD_MAX_MS)
            else DISPLAY_LEAD_DEFAULT_MS

        /**
         * Volatile so the unlocked fast-path read in get sees a fully published instance.
         */
        @Volatile
        private var shared: BeatLockAudioCore? = null

        /**
         * Checks once without the lock, then again inside it, so racing first callers build only
         * one core; only the first caller's context is used.
         */
        fun get(context: Context): BeatLockAudioCore {
            shared?.let { return it }
            return synchronized(this) {
                shared ?: BeatLockAudioCore(context).also { shared = it }
            }
        }

        /** The engine if the core already exists; never creates the core. */
        fun peekEngine(): MetronomeEngine? = shared?.engine
    }
}
