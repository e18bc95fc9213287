/*
 * Creates the high-importance "dinein" notification channel and builds the ongoing notification
 * that is posted on it. On Android 8.0 and later a notification only shows on a channel that
 * already exists, so createNotificationChannels has to run before the result of
 * buildForegroundNotification is posted.
 */
package com.calraro.deliveryboy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * The foreground notification of BackgroundService, posted on the "dinein" channel that
 * MainActivity also creates.
 */
object Notifications {
    private const val CHANNEL_ID = "dinein"

    fun createNotificationChannels(context: Context) {
        // Channels exist only from API 26. Older versions return here, and the builder below
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "DineIn Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Background service & general notifications"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * setOngoing keeps the user from swiping the notification away while the service runs.
     */
    fun buildForegroundNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Delivery service running")
            .setContentText("The delivery service is running in the background.")
            .setSmallIcon(R.drawable.notification_icon)
            .setOngoing(true)
            .build()
}
