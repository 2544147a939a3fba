/*
 * An Expo view that toggles the engine the moment a touch goes down, dims while pressed, and
 * dispatches onTransportTouch with "running" or "idle". The toggle receives the touch's own
 * timestamp, or the current time when that timestamp is not usable.
 */
package com.teldatec.beatlock.audio

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class NativeTransportView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {
    private val onTransportTouch by MapEventDispatcher()
    private val engine = BeatLockAudioCore.get(context).engine

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Intentionally lays out nothing.
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Toggling on DOWN with the event's timestamp ties the transport change to the
                // press, not to when the event was handled.
                val running = engine.toggle(touchDownNanos(event, System.nanoTime()))
                alpha = PRESSED_ALPHA
                onTransportTouch(mapOf("state" to if (running) "running" else "idle"))
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> alpha = 1f
        }
        // Return true from DOWN to keep ownership of the complete tap gesture.
        return super.dispatchTouchEvent(event) || event.actionMasked == MotionEvent.ACTION_DOWN
    }

    private fun touchDownNanos(event: MotionEvent, now: Long): Long {
        val eventNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            event.eventTimeNanos
        } else {
            // Before API 34 only millisecond event time exists, so 5000 ms becomes 5_000_000_000
            // ns.
            event.eventTime * 1_000_000L
        }
        // Event times that are non-positive, in the future or too old fall back to now.
        return if (eventNanos in 1..now && now - eventNanos <= MAX_TOUCH_AGE_NS) eventNanos else now
    }

    companion object {
        private const val PRESSED_ALPHA = 0.85f

        private const val MAX_TOUCH_AGE_NS = 100_000_000L
    }
}
