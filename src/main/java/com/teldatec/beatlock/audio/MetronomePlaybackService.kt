package com.teldatec.beatlock.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Foreground service that shows the ongoing "Now playing" notification while the
 * metronome plays. It plays no sound itself.
 */
class MetronomePlaybackService : Service() {
    companion object {
        private const val TAG = "BeatLockAudio"
        private const val CHANNEL_ID = "beatlock_playback"
        /**
         * A fixed id lets refresh() and startForeground() replace the same notification instead of
         * stacking new ones.
         */
        private const val NOTIFICATION_ID = 0xBEA7

        /**
         * Set in onCreate and cleared once the service stops itself or is destroyed. While it is
         * null, start() has to launch the service.
         */
        @Volatile private var instance: MetronomePlaybackService? = null

        // start()/stop() can arrive in any order while the service bootstraps. onStartCommand
        // is the single foreground entry point: it sets up the notification and then honors
        // the LATEST request (this flag).
        @Volatile private var startIntended = false
        @Volatile private var bpm: Double = 120.0

        fun start(context: Context, currentBpm: Double) {
            startIntended = true
            bpm = currentBpm
            // The service is already running, so only the BPM text is updated and no second start
            // is issued.
            instance?.let { it.refresh(); return }
            try {
                val intent = Intent(context, MetronomePlaybackService::class.java)
                // On API 26+ a service started this way must call startForeground soon. Launch
                // failures are logged, not thrown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
            } catch (error: Throwable) {
                Log.w(TAG, "cannot start playback service", error)
            }
        }

        fun stop() {
            startIntended = false
            // If the service is not created yet, onStartCommand sees the cleared flag and stops.
            instance?.stopNow()
        }

        private fun buildNotification(context: Context, currentBpm: Double): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            val zh = Locale.getDefault().language == "zh"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    if (zh) "正在播放" else "Now playing",
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.description = if (zh) "节拍器在后台播放时显示" else "Shown while the metronome plays in the background"
                channel.setShowBadge(false)
                // Recreating a channel with an existing id only updates its name and description,
                // so calling this on every build is harmless.
                manager?.createNotificationChannel(channel)
            }
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            }
            val pending = if (launch != null) PendingIntent.getActivity(
                context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ) else null
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
            return builder
                .setSmallIcon(R.drawable.beatlock_notification)
                .setContentTitle("BeatLock")
                .setContentText((if (zh) "正在播放 · " else "Playing · ") + currentBpm.roundToInt() + " BPM")
                .setContentIntent(pending)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must run even when stop() already won, because the service was started
        // with startForegroundService.
        if (!enterForeground()) {
            // Couldn't become foreground: just clean up.
            stopSelf()
            return START_NOT_STICKY
        }
        // Settle the LATEST intent: a start() that followed a racing stop() must win.
        if (!startIntended) stopNow()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The user swiped the app away: stop the audio and the service.
        BeatLockAudioCore.peekEngine()?.stop()
        stopNow()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Only clears the field if it still points here, so a newer instance is not dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun enterForeground(): Boolean = try {
        val notification = buildNotification(this, bpm)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
        true
    } catch (error: Throwable) {
        Log.e(TAG, "startForeground failed", error)
        false
    }

    private fun refresh() {
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification(this, bpm))
        } catch (error: Throwable) {}
    }

    private fun stopNow() {
        // A start() that comes before onDestroy must launch a new service, not refresh this one.
        if (instance === this) instance = null
        // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
