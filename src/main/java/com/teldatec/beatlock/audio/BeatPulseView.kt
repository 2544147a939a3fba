/*
 * One beat's pulse light: lights when the sounding beat's place in the bar equals its slot, with
 * the beat-flash envelope of its mode, and is dark otherwise.
 */
package com.teldatec.beatlock.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.teldatec.beatlock.audio.core.BeatFlashRules
import com.teldatec.beatlock.audio.core.BeatVisualFrame
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class BeatPulseView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext), BeatVisualSink {
    private val engine = BeatLockAudioCore.get(context).engine
    private val paint = Paint().apply { color = Color.WHITE }
    private var lastFrame: BeatVisualFrame? = null
    private var opacity = 0.0

    /** A [BeatFlashRules.Level] raw value; anything else keeps the pulse dark. */
    var mode: String = "off"

    /** The beat in the bar (0 = downbeat) that lights this pulse. */
    var slot: Int = 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        engine.visuals.register(this, display?.refreshRate ?: 60f)
    }

    override fun onDetachedFromWindow() {
        engine.visuals.unregister(this)
        super.onDetachedFromWindow()
    }

    /** New props take effect at once, on the last frame. */
    fun reapply() {
        lastFrame?.let { render(it) }
    }

    override fun render(frame: BeatVisualFrame) {
        lastFrame = frame
        val lvl = BeatFlashRules.Level.fromRaw(mode)
        val beat = frame.beat
        val cue = if (lvl != null && beat != null && beat.beatInBar == slot) BeatFlashRules.cue(lvl, beat) else null
        val value = cue?.let { BeatFlashRules.opacity(it, frame.elapsedMs) } ?: 0.0
        if (value == opacity) return
        opacity = value
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (opacity > 0) {
            paint.alpha = (opacity * 255).toInt()
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
        super.dispatchDraw(canvas)
    }
}
