package com.teldatec.beatlock.audio.core

/**
 * Maps the audio output's hardware frame position onto the monotonic host
 * clock (System.nanoTime). The two are different oscillators, so correlate
 * frames written vs. frame position at a timestamp and invert it.
 *
 * Not thread-safe.
 *
 * [latencyFrames] approximates the frames committed to the output buffer that
 * have not reached the speaker yet.
 */
class HostClockMapper(private val sampleRate: Double) {
    /** Frames committed to the output buffer but not yet heard. */
    var latencyFrames = 0.0
        private set

    private var hasAnchor = false
    var hasTimestamp = false
        private set
    private var discardSmoothing = false
    private var anchorFrame: Long = 0
    private var anchorNanos: Long = 0

    val outputLatencyMs: Double
        get() = latencyFrames / sampleRate * 1000.0

    /** Seed latency before any timestamp arrives: everything written and not yet played. */
    fun estimate(framesWritten: Long, nowNanos: Long, queuedFrames: Int) {
        if (hasTimestamp) return // a real timestamp is better
        latencyFrames = queuedFrames.toDouble()
        anchorFrame = framesWritten
        // The written frame is heard only after the queued frames play out. For example, 480
        // queued frames at 48000 Hz put the anchor 10 ms after now.
        anchorNanos = nowNanos + framesToNanos(latencyFrames)
        hasAnchor = true
    }

    fun onTimestamp(framePosition: Long, nanoTime: Long, framesWritten: Long, nowNanos: Long) {
        anchorFrame = framePosition
        anchorNanos = nanoTime
        hasAnchor = true
        // The timestamp's frame position trails by the time elapsed since it
        // was taken; advance it to now before measuring the latency.
        val elapsedFrames = (nowNanos - nanoTime) * sampleRate / 1e9
        // For example, a timestamp taken 5 ms ago at 48000 Hz is advanced by 240 frames.
        val nowFrame = framePosition + elapsedFrames
        // Floored at zero, so a position estimate ahead of the written count never gives a
        // negative latency.
        val rawLatency = (framesWritten - nowFrame).coerceAtLeast(0.0)
        // Smooth with an EMA, unless this is the first timestamp or the
        // history was discarded.
        latencyFrames = if (!hasTimestamp || discardSmoothing) rawLatency
        else rawLatency * 0.2 + latencyFrames * 0.8
        hasTimestamp = true
        discardSmoothing = false
    }

    /** The previous latency history no longer applies: the next timestamp
     *  replaces the latency estimate outright instead of being blended in. */
    fun forgetLatencyHistory() {
        discardSmoothing = true
    }

    fun reset() {
        // The old anchor values stay set, but the mapping methods return null until estimate or
        // onTimestamp sets a new anchor.
        hasAnchor = false
        hasTimestamp = false
        discardSmoothing = false
        latencyFrames = 0.0
    }

    /** Audible host nanos for a scheduled sample, or null before the first anchor. */
    fun audibleNanos(sample: Double): Double? {
        if (!hasAnchor) return null
        return anchorNanos + (sample - anchorFrame) / sampleRate * 1e9
    }

    /** Inverse mapping: the sample position at the given host nanos. */
    fun sampleAt(nanos: Long): Double? {
        if (!hasAnchor) return null
        // Uses the same anchor as audibleNanos, so each maps back to the other.
        return anchorFrame + (nanos - anchorNanos) / 1e9 * sampleRate
    }

    /** Engine-timeline milliseconds (the ScheduledBeat hostMs domain). */
    fun hostMs(sample: Double): Double? {
        val nanos = audibleNanos(sample) ?: return null
        // For example, 960 latency frames at 48000 Hz shift the result 20 ms earlier than the
        // audible time.
        return nanos / 1e6 - outputLatencyMs
    }

    /**
     * toLong truncates toward zero, so this drops fractions of a nanosecond.
     */
    private fun framesToNanos(frames: Double): Long = (frames / sampleRate * 1e9).toLong()
}
