/*
 * Runs the audio engine inside a foreground service. onCreate loads Settings, creates the
 * notification channel and enters the foreground before it tries to start AudioEngine;
 * AutoNormalize starts only if the engine does. onStartCommand handles the Turn off action and
 * restarts a stopped engine, and onDestroy stops AutoNormalize and then the engine. The companion
 * object holds start and stop helpers, the notification builder that reads Settings, and the
 * refresh of the quick-settings tile.
 */
package com.evdelix.audiopro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.service.quicksettings.TileService
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * The same id is used to create the channel and to build the notification.
 */
private const val CHANNEL_ID = "engine"
/**
 * refreshStatus notifies with this same id, so it replaces the foreground notification instead of
 * adding a second one.
 */
private const val NOTIFICATION_ID = 1
/**
 * Only the Turn off action of the notification sends this action.
 */
private const val ACTION_STOP = "com.evdelix.audiopro.STOP"

// Foreground service that keeps the audio engine running.
// Self-stops if the engine can't start.
class EngineService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Settings must be loaded before buildNotification, which reads its labels.
        Settings.load(this)
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not fail; it only updates the
        // channel's name and description.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Even Keel running",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shown while Even Keel is processing audio"
                setShowBadge(false)
            }
        )
        val notification = buildNotification(this)
        // From API 34 on, startForeground needs a service type; this one declares special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the engine fails to start, stopSelf leads to onDestroy, which runs the stop calls and
        // refreshes the tile.
        if (!AudioEngine.start()) stopSelf()
        else AutoNormalize.start(this)
        // The tile is refreshed whether or not the engine started.
        refreshTile(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action ends the service; otherwise restart the engine if it isn't running.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // When the engine is already running, the else branch runs and calls AutoNormalize.start
        // again.
        if (!AudioEngine.isRunning && !AudioEngine.start()) stopSelf()
        else AutoNormalize.start(this)
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // AutoNormalize is stopped before the engine it works on.
        AutoNormalize.stop()
        AudioEngine.stop()
        refreshTile(this)
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground promptly, which
            // onCreate does.
            ContextCompat.startForegroundService(
                context, Intent(context, EngineService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, EngineService::class.java))
        }

        // Foreground-notification status, built from the current Settings.
        private fun buildNotification(c: Context): Notification {
            // listOfNotNull drops any label that is null, so a result looks like "X · Volume 80%",
            // or just "Volume 80%".
            val features = listOfNotNull(
                Settings.soundLabel(),
                Settings.listeningLabel(),
                "Volume ${Settings.volumePct}%"
            ).joinToString(" · ")
            // SINGLE_TOP reuses the activity when it is already at the top instead of stacking a
            // new one.
            val open = Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The request codes 0, 1 and 2 are all different, so the content intent and the two
            // action intents stay separate PendingIntents.
            return NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ek)
                .setContentTitle("Even Keel is on")
                .setContentText(features)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(
                    c, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Turn off", PendingIntent.getService(
                    c, 1,
                    Intent(c, EngineService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Open app", PendingIntent.getActivity(
                    c, 2, open, PendingIntent.FLAG_IMMUTABLE))
                .build()
        }

        fun refreshStatus(context: Context) {
            // Posts only while the engine runs, so no status notification reappears after a stop.
            // runCatching swallows any failure to post.
            if (AudioEngine.isRunning) {
                runCatching {
                    context.getSystemService(NotificationManager::class.java)
                        .notify(NOTIFICATION_ID, buildNotification(context))
                }
            }
            refreshTile(context)
        }

        fun refreshTile(context: Context) {
            runCatching {
                // Asks the system to bind the tile so it redraws its state; any failure is
                // ignored.
                TileService.requestListeningState(
                    context, ComponentName(context, EvdeLixTileService::class.java)
                )
            }
        }
    }
}
