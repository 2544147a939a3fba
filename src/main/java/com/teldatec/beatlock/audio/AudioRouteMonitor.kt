/*
 * Watches the output route: which device plays now, as a RouteSnapshot for the calibration store,
 * and route changes from AudioManager's device callback or, while playing, from polling the
 * engine's routed device. A change resets the engine's clock history and is reported.
 */
package com.teldatec.beatlock.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

class AudioRouteMonitor(
    private val context: Context,
    private val audioManager: AudioManager,
    private val engine: MetronomeEngine,
) {
    /** Called on the main thread with the new route after each change. */
    var onRouteChanged: ((RouteSnapshot) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var lastUid: String? = null
    private var started = false

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = check()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = check()
    }

    private val poll = object : Runnable {
        override fun run() {
            check()
            main.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /** The route that plays now: the engine's routed device, else the best output reported. */
    fun currentRoute(): RouteSnapshot {
        val device = engine.routedDevice()
            ?: audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).maxByOrNull { priority(kind(it.type)) }
        val kind = device?.let { kind(it.type) } ?: "speaker"
        val uid = device?.let { "${it.type}:${it.address.ifEmpty { it.id.toString() }}" } ?: "speaker"
        val name = device?.productName?.toString()?.takeIf { it.isNotBlank() } ?: kind
        return RouteSnapshot(uid, name, kind, engine.outputLatencyMs, engine.ioBufferMs)
    }

    /** Register the device callback; call on the main thread. */
    fun start() {
        if (started) return
        started = true
        lastUid = currentRoute().uid
        audioManager.registerAudioDeviceCallback(callback, main)
    }

    /** Poll the routed device while playing; a plain device callback can miss a re-route. */
    fun setPolling(playing: Boolean) {
        main.removeCallbacks(poll)
        if (playing) main.postDelayed(poll, POLL_INTERVAL_MS)
    }

    private fun check() {
        val route = currentRoute()
        if (route.uid == lastUid) return
        lastUid = route.uid
        Log.i(TAG, "route → ${route.kind} ${route.name}")
        engine.handleRouteChange()
        onRouteChanged?.invoke(route)
    }

    private fun kind(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "headphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"
        else -> "other"
    }

    /** Bluetooth, then wired or USB headphones, then the built-in speaker, then the rest. */
    private fun priority(kind: String): Int = when (kind) {
        "bluetooth" -> 3
        "headphones", "usb" -> 2
        "speaker" -> 1
        else -> 0
    }

    companion object {
        private const val TAG = "BeatLockRoutes"
        private const val POLL_INTERVAL_MS = 1_000L
    }
}
