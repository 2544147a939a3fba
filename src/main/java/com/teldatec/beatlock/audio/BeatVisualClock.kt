/*
 * Drives beat visuals on the main thread through Choreographer frame callbacks while at least one
 * sink is registered. schedule() and cancelAll() change the queue and, when it reports a change,
 * post a wake to the main handler. Each frame advances the queue to one frame interval past the
 * frame time, renders that frame to every sink, and posts the next callback unless the queue
 * reports idle. The posted flag keeps at most one callback pending.
 */
package com.teldatec.beatlock.audio

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import com.teldatec.beatlock.audio.core.BeatVisualFrame
import com.teldatec.beatlock.audio.core.BeatVisualQueue
import com.teldatec.beatlock.audio.core.ScheduledBeat

class BeatVisualClock {
    private val queue = BeatVisualQueue()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each sink maps to its refresh rate in Hz, and the fastest rate sets the frame interval;
     * insertion order fixes render order.
     */
    private val sinks = LinkedHashMap<BeatVisualSink, Float>()
    private var posted = false
    private var frameIntervalMs = DEFAULT_FRAME_INTERVAL_MS

    @Volatile
    var displayLeadMs: Double = BeatLockAudioCore.DISPLAY_LEAD_DEFAULT_MS

    private val wakeRunnable = Runnable { wake() }
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared before step() so that step() can post the next callback itself.
            posted = false
            step(frameTimeNanos)
        }
    }

    fun schedule(beat: ScheduledBeat) {
        if (queue.schedule(beat)) main.post(wakeRunnable)
    }

    fun cancelAll() {
        if (queue.cancelAll()) main.post(wakeRunnable)
    }

    fun register(sink: BeatVisualSink, refreshRateHz: Float) {
        sinks[sink] = refreshRateHz
        updateFrameInterval()
        // A new sink gets the current frame at once, looked up one frame interval ahead, instead
        // of waiting for the next callback.
        sink.render(queue.peek(System.nanoTime() / 1_000_000.0 + frameIntervalMs))
        wake()
    }

    fun unregister(sink: BeatVisualSink) {
        if (sinks.remove(sink) != null) {
            updateFrameInterval()
            if (sinks.isEmpty()) stopFrames()
        }
    }

    private fun wake() {
        if (posted || sinks.isEmpty()) return
        queue.startTicking(System.nanoTime() / 1_000_000.0)
        Choreographer.getInstance().postFrameCallback(frameCallback)
        posted = true
    }

    private fun stopFrames() {
        if (posted) Choreographer.getInstance().removeFrameCallback(frameCallback)
        posted = false
        queue.stopTicking()
    }

    private fun step(frameTimeNanos: Long) {
        if (sinks.isEmpty()) {
            queue.stopTicking()
            return
        }
        // Targets the moment this frame is shown: at 120 Hz, 8.33 ms past the frame time.
        val targetMonotonicMs = frameTimeNanos / 1_000_000.0 + frameIntervalMs
        val frame = queue.advance(targetMonotonicMs, displayLeadMs)
        // Iterates over a copy so that a sink can unregister during render.
        sinks.keys.toList().forEach { it.render(frame) }
        // A sink may have unregistered during render, so emptiness is checked again.
        if (sinks.isEmpty()) {
            queue.stopTicking()
            return
        }
        if (queue.stopIfIdle(targetMonotonicMs)) return
        Choreographer.getInstance().postFrameCallback(frameCallback)
        posted = true
    }

    private fun updateFrameInterval() {
        val maxRate = sinks.values.maxOrNull() ?: 0f
        // Rates of 60 and 120 give 1000/120 = 8.33 ms; no sinks (0) or 10 Hz fall back to 16.67
        // ms.
        frameIntervalMs = if (maxRate in 20f..500f) 1_000.0 / maxRate else DEFAULT_FRAME_INTERVAL_MS
    }

    companion object {
        private const val DEFAULT_FRAME_INTERVAL_MS = 1_000.0 / 60.0
    }
}
