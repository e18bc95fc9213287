/*
 * Runs as a foreground service that posts a notification when created and, on each start command,
 * reads a serializable "payload" map from the intent and opens MainActivity with it. onCreate sets
 * up the notification channels and calls startForeground. onStartCommand copies the payload into a
 * HashMap with String keys. If the payload is missing or not a map, it logs an error and starts no
 * activity.
 */
package com.calraro.deliveryboy

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

class BackgroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        Log.d("BackgroundService", "Started")

        Notifications.createNotificationChannels(this)
        val notification = Notifications.buildForegroundNotification(this)

        // From Android Q onward, startForeground takes a service type, and this service declares
        // the location type; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                101,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(101, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android 13 added the typed getSerializableExtra; the older untyped call uses a safe
        // cast, so an extra that is not a map becomes null.
        val rawMap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getSerializableExtra("payload", HashMap::class.java)
        } else {
            intent?.getSerializableExtra("payload") as? HashMap<*, *>
        }

        val data = rawMap?.let {
            // Each key becomes its toString() and null keys are dropped, so {1: "a", null: "b"}
            // becomes {"1": "a"}; if keys 1 and "1" both appear, toMap keeps the later entry.
            it.mapNotNull { (k, v) -> k?.toString()?.let { key -> key to v } }
                .toMap()
                .let { m -> HashMap<String, Any?>(m) }
        }

        if (data != null) {
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP with
                // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra("payload", data)
            }
            startActivity(activityIntent)
        } else {
            Log.e("BackgroundService", "❌ Invalid or null payload received")
        }

        // NOT_STICKY means the system does not recreate the service after killing it, so no
        // redelivered or null intent is handled here.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d("BackgroundService", "Stopped")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun startService(context: Context, callbackHandle: Long) {
            val intent = Intent(context, BackgroundService::class.java).apply {
                putExtra("callback_handle", callbackHandle)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
