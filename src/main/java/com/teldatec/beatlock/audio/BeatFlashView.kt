/*
 * The beat flash: a view that fills itself with the downbeat or beat colour at the flash opacity
 * of the beat that sounds, drawn under or over its children.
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

class BeatFlashView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext), BeatVisualSink {
    private val engine = BeatLockAudioCore.get(context).engine
    private val paint = Paint()
    private var color = Color.TRANSPARENT
    private var opacity = 0.0
    private var previewAtMs = Double.NaN
    private val previewStep = Runnable { stepPreview() }

    /** "weak", "mid" or "strong"; anything else shows nothing. */
    var level: String = "off"

    /** "under" or "over" the children (see [BeatFlashRules.Placement]). */
    var placement: String = "under"

    var beatColor: String = "#FFFFFF"
    var downbeatColor: String = "#FF3B30"

    /** Each new value plays one sample downbeat flash, so the user sees the setting. */
    var previewToken: Int = 0
        set(value) {
            if (field == value) return
            field = value
            previewAtMs = System.nanoTime() / 1_000_000.0
            stepPreview()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        engine.visuals.register(this, display?.refreshRate ?: 60f)
    }

    override fun onDetachedFromWindow() {
        engine.visuals.unregister(this)
        super.onDetachedFromWindow()
    }

    override fun render(frame: BeatVisualFrame) {
        // A running sample flash is not cut off by the empty frames between beats.
        if (!previewAtMs.isNaN()) return
        val lvl = BeatFlashRules.Level.fromRaw(level)
        val beat = frame.beat
        val cue = if (lvl != null && beat != null) BeatFlashRules.cue(lvl, beat) else null
        show(cue, cue?.let { BeatFlashRules.opacity(it, frame.elapsedMs) } ?: 0.0)
    }

    private fun stepPreview() {
        val lvl = BeatFlashRules.Level.fromRaw(level)
        val cue = lvl?.let { BeatFlashRules.cue(it, 0, 2, PREVIEW_PULSE_MS) }
        val value = cue?.let { BeatFlashRules.opacity(it, System.nanoTime() / 1_000_000.0 - previewAtMs) } ?: 0.0
        show(cue, value)
        if (value > 0) postOnAnimation(previewStep) else previewAtMs = Double.NaN
    }

    private fun show(cue: BeatFlashRules.Cue?, value: Double) {
        val next = when (cue?.role) {
            BeatFlashRules.Role.DOWNBEAT -> parse(downbeatColor)
            BeatFlashRules.Role.BEAT -> parse(beatColor)
            null -> Color.TRANSPARENT
        }
        if (next == color && value == opacity) return
        color = next
        opacity = value
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val over = BeatFlashRules.Placement.fromRaw(placement) == BeatFlashRules.Placement.OVER
        if (!over) drawFlash(canvas)
        super.dispatchDraw(canvas)
        if (over) drawFlash(canvas)
    }

    private fun drawFlash(canvas: Canvas) {
        if (opacity <= 0) return
        paint.color = color
        paint.alpha = (opacity * Color.alpha(color)).toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    // A colour string that does not parse shows no flash rather than failing the prop.
    private fun parse(hex: String): Int = runCatching { Color.parseColor(hex) }.getOrDefault(Color.TRANSPARENT)

    companion object {
        /** The sample flash is timed as one beat at 120 BPM. */
        private const val PREVIEW_PULSE_MS = 500.0
    }
}
