/*
 * Turns a payload map passed in a start intent into either an incoming-order alert or a plain
 * notification. handleStartCommand routes the map through cancellation, staleness, block and
 * service-availability checks. An accepted order is saved under a flutter-prefixed key in
 * FlutterSharedPreferences, the service is promoted to the foreground, a looping bundled sound
 * starts, and a MainActivity launch is requested. A handler-posted stopSelf ends each ring, and
 * onDestroy then releases the player and removes the order notification. The companion's
 * nativeRingActive flag is shared by every instance and is readable through isNativeRingActive.
 */
package com.calraro.deliveryboy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * Foreground service that shows incoming-order notifications and plays
 * the bundled ringtone for incoming offers.
 */
class IncomingOrderService : Service() {

    /**
     * Pure helpers that classify and time payloads, plus the process-wide ring flag. Keeping the
     * flag static means it outlives any single service instance.
     */
    companion object {
        /**
         * Channel id for incoming-order alerts; createNotificationChannels sets this channel up as
         * silent and high importance.
         */
        private const val CHANNEL_ORDER_ID = "incoming_order_custom_v2"
        private const val CHANNEL_GENERAL_ID = "high_importance_channel"
        /**
         * One fixed id for every order alert, so a newer offer replaces the older notification.
         * The cancel and destroy paths remove it by this id.
         */
        const val ORDER_NOTIF_ID = 999
        private const val GENERAL_NOTIF_ID = 1000
        private const val TAG = "IncomingOrderService"
        /**
         * The flutter. prefix and the FlutterSharedPreferences file let the Flutter side read the
         * saved order payload.
         */
        private const val PENDING_INCOMING_ORDER_KEY = "flutter.pending_incoming_order_payload"
        /**
         * A ring is stale once this much time has passed since its sent-at stamp. This check is
         * used only when the payload carries no explicit expiry.
         */
        private const val RING_MAX_AGE_MS = 90_000L
        /**
         * The upper bound for one ring, not a fixed delay; ringDurationMs clamps every duration to
         * at most this value.
         */
        private const val DEFAULT_RING_DELAY_MS = 15_000L

        /**
         * Volatile because the flag is written on the main thread but can be read through
         * isNativeRingActive from other threads.
         */
        @Volatile
        private var nativeRingActive = false

        fun isNativeRingActive(): Boolean = nativeRingActive

        /**
         * Makes type matching ignore case, spaces and dashes. For example, " Order-Request "
         * becomes "order_request". A null type becomes an empty string, which matches no known
         * type.
         */
        private fun normalizeType(type: String?): String {
            return type?.trim()?.lowercase()?.replace("-", "_") ?: ""
        }

        private fun isRingType(type: String?): Boolean {
            return normalizeType(type) in setOf(
                "order_request",
                "order_ring",
                "new_order",
                "package",
                "package_delivery",
                "package_delivery_request",
                "parcel_delivery",
                "parcel_delivery_request",
            )
        }

        /**
         * An assign payload counts as an incoming order only if it also carries a positive request
         * id.
         */
        private fun isAssignedOrderPayload(data: Map<String, Any?>?): Boolean {
            val type = data?.get("type")?.toString()
            return normalizeType(type) == "assign" && hasPositiveRequestId(data)
        }

        private fun hasPositiveRequestId(data: Map<String, Any?>?): Boolean {
            // Any one key is enough. Values that are missing, non-numeric, zero or negative count
            // as 0 and fail the check, so {"id":"abc","order_id":"42"} passes on order_id.
            return listOf(
                "order_id",
                "package_delivery_request_id",
                "package_request_id",
                "request_id",
                "id",
            ).any { key ->
                (data?.get(key)?.toString()?.trim()?.toLongOrNull() ?: 0L) > 0L
            }
        }

        /**
         * raw == true catches a real Boolean. String forms such as " TRUE " or "1" pass after
         * trimming and lowercasing. A null value or "no" is false.
         */
        private fun isTruthy(raw: Any?): Boolean {
            val value = raw?.toString()?.trim()?.lowercase()
            return raw == true || value == "true" || value == "1" || value == "yes"
        }

        /**
         * Spelling variants collapse to one form. For example, "Cash-On Delivery" becomes
         * "cash_on_delivery", which matches.
         */
        private fun isCashPaymentMethod(raw: Any?): Boolean {
            val value = raw?.toString()
                ?.trim()
                ?.lowercase()
                ?.replace("-", "_")
                ?.replace(" ", "_")
            return value == "cash_on_delivery" || value == "cod" || value == "cash"
        }

        /**
         * Either an explicit cash_order flag or a cash payment method marks the order as cash.
         */
        private fun isCashOrder(data: Map<String, Any?>?): Boolean {
            return isTruthy(data?.get("cash_order")) || isCashPaymentMethod(data?.get("payment_method"))
        }

        // Values below 10^10 are treated as epoch seconds and converted to millis.
        private fun parseEpochMillis(raw: Any?): Long? {
            val parsed = raw?.toString()?.trim()?.toLongOrNull() ?: return null
            // Example: 1700000000 is read as seconds and becomes 1700000000000. A value of 0 or
            // below, or one at or above 10^10, is returned unchanged.
            return if (parsed in 1L until 10_000_000_000L) parsed * 1000L else parsed
        }

        /**
         * A null map is never stale, so a payload without timing data always rings.
         */
        private fun isStaleRingPayload(data: Map<String, Any?>?): Boolean {
            if (data == null) return false
            val now = System.currentTimeMillis()
            // The first parsable expiry key wins, in this order: ring_expires_at, expires_at,
            // offer_expires_at. Non-numeric values are skipped over to the next key.
            val explicitExpiry = parseEpochMillis(data["ring_expires_at"])
                ?: parseEpochMillis(data["expires_at"])
                ?: parseEpochMillis(data["offer_expires_at"])
            // An explicit expiry decides the result on its own; the sent-at keys are not consulted
            // at all.
            if (explicitExpiry != null) return now > explicitExpiry

            val sentAt = parseEpochMillis(data["fcm_sent_at"])
                ?: parseEpochMillis(data["ring_sent_at"])
                ?: parseEpochMillis(data["sent_at"])
            // With no sent-at stamp, the payload is not stale. Example: a payload sent 100 s ago
            // is stale (100000 > 90000), while one sent 60 s ago is not.
            return sentAt != null && now - sentAt > RING_MAX_AGE_MS
        }

        /**
         * Decides how long the service lives before stopSelf, which in turn ends the ring.
         */
        private fun ringDurationMs(data: Map<String, Any?>?): Long {
            val now = System.currentTimeMillis()
            val configuredSeconds = data?.get("ring_timeout_seconds")?.toString()?.toLongOrNull() ?: 15L
            // A missing or non-numeric timeout falls back to 15 s. Values are clamped to 1 to 15
            // s, so "30" gives 15000 and "0" gives 1000.
            val configuredMs = (configuredSeconds * 1000L).coerceIn(1000L, DEFAULT_RING_DELAY_MS)
            val explicitExpiry = parseEpochMillis(data?.get("ring_expires_at"))
                ?: parseEpochMillis(data?.get("expires_at"))
                ?: parseEpochMillis(data?.get("offer_expires_at"))
            if (explicitExpiry != null) {
                // The ring never outlasts the offer. An expiry 3 s away gives min(15000, 3000) =
                // 3000. An expiry already passed still gives 1000, the floor.
                return configuredMs.coerceAtMost((explicitExpiry - now).coerceAtLeast(1000L))
            }
            return configuredMs
        }
    }

    /**
     * Set only while a bundled sound is loaded or playing; stopNativeRingtone releases it and
     * clears it back to null.
     */
    private var ringtonePlayer: MediaPlayer? = null
    // Holds the pending ring stop, so a newer offer can replace it.
    private val stopHandler = Handler(Looper.getMainLooper())

    /**
     * Channels must exist before any notification is posted on them, so they are created once per
     * service instance.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any failure in the routing, including a Throwable, stops the sound and ends only this
        // start request, instead of crashing the process.
        return try {
            handleStartCommand(intent)
        } catch (error: Throwable) {
            Log.e(TAG, "Incoming-order service failed safely", error)
            stopNativeRingtone()
            stopSelf(startId)
            START_NOT_STICKY
        }
    }

    private fun handleStartCommand(intent: Intent?): Int {
        // Get the payload passed in the start intent
        val payloadMap = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, the typed overload replaces the deprecated one. Both return
            // null when the extra is missing or of the wrong type.
            intent?.getSerializableExtra("payload", HashMap::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getSerializableExtra("payload")
        }
        
        // Only entries with String keys are kept, so the later lookups by name work on a plain
        // Map<String, Any?>.
        val payload = (payloadMap as? HashMap<*, *>)
            ?.mapNotNull { entry -> (entry.key as? String)?.let { it to entry.value } }
            ?.toMap()
        
        // A missing or unreadable payload has nothing to show, so the service ends right away.
        if (payload == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val type = payload["type"] as? String

        // A cancelled offer stops the ring, removes the order notification and
        // forwards the payload to a running activity.
        if (normalizeType(type) == "offer_cancelled") {
            // Clearing the saved payload first means that reopening the app will not resurrect the
            // cancelled offer.
            clearPendingIncomingOrder()
            stopNativeRingtone()
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(ORDER_NOTIF_ID)
            // The activity is brought forward with the cancel payload only if
            // LifecycleDetector.isActivityRunning reports it running; otherwise no activity is
            // started.
            if (LifecycleDetector.isActivityRunning()) {
                val clearIntent = Intent(this, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                    putExtra("payload", HashMap(payload))
                }
                startActivity(clearIntent)
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // A payload rings if its type is a ring type, if it is an assign payload with an id, or if
        // DriverServiceAvailability.isPackagePayload accepts it.
        val shouldActAsIncomingOrder = isRingType(type) ||
            isAssignedOrderPayload(payload) ||
            DriverServiceAvailability.isPackagePayload(payload)

        // Staleness is checked before the block and availability checks, and only for ringing
        // payloads. General notifications are never dropped as stale.
        if (shouldActAsIncomingOrder && isStaleRingPayload(payload)) {
            Log.d(TAG, "Skipping stale incoming order payload type=$type order=${payload["order_id"]}")
            clearPendingIncomingOrder()
            stopSelf()
            return START_NOT_STICKY
        }

        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Check block status
        val blockedUntil = prefs.getLong("flutter.blocked_until", 0L)
        // blocked_until is compared as epoch millis. When it is absent it defaults to 0, which
        // never blocks.
        val isBlocked = System.currentTimeMillis() < blockedUntil
        val isPackagePayload = DriverServiceAvailability.isPackagePayload(payload)

        // If Ride/Order is blocked, but payload is PACKAGE, we proceed (All Access)
        // If Ride/Order is blocked, payload is NOT PACKAGE -> Block it
        if (!isPackagePayload && isBlocked) {
            // A block skips only non-package payloads, including general notifications. Package
            // payloads carry on to the later checks.
            Log.d(TAG, "🚫 Driver is blocked. Skipping ring.")
            stopSelf()
            return START_NOT_STICKY
        }

        // When the delivery service is off, skip the ring and clear any
        // pending ring state.
        if (shouldActAsIncomingOrder && !DriverServiceAvailability.isServiceActive(payload, prefs)) {
            // Asks DriverServiceAvailability.isServiceActive with the payload and prefs; this gate
            // applies only to ringing payloads.
            Log.d(TAG, "Delivery service is offline. Skipping ring.")
            clearPendingIncomingOrder()
            stopNativeRingtone()
            stopSelf()
            return START_NOT_STICKY
        }

        if (shouldActAsIncomingOrder) {
            // The payload is saved before anything is shown, so the Flutter side can recover the
            // offer even if the activity launch below is rejected.
            persistPendingIncomingOrder(payload)
            // Package payloads never use the cash wording, even if they carry cash fields.
            val isCashOrder = !isPackagePayload && isCashOrder(payload)
            
            val orderTitle = if (isPackagePayload) "Incoming Package Delivery" else "Incoming Food Order"
            val orderMessage = when {
                isPackagePayload -> "You have a package delivery request..."
                isCashOrder -> "You have a cash food order..."
                else -> "You have a new food order..."
            }

            // The order id becomes the PendingIntent request code, so different orders get
            // separate intents. A missing or non-integer id falls back to 999.
            val orderId = payload["order_id"]?.toString()?.toIntOrNull() ?: 999

            // Set the intent and pass the payload again to MainActivity
            val mainActivityIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("payload", HashMap(payload))
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
            // code, so tapping the notification always delivers the latest payload.
            val pendingIntent = PendingIntent.getActivity(
                this,
                orderId,
                mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(this, CHANNEL_ORDER_ID)
                .setContentTitle(orderTitle)
                .setContentText(orderMessage)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build()

            // Start as Foreground Service
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 on, the two-argument call takes its service type from the manifest.
                startForeground(ORDER_NOTIF_ID, notification)
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // On API 29 to 33, the manifest-declared foreground type is passed explicitly.
                startForeground(ORDER_NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
            } else {
                startForeground(ORDER_NOTIF_ID, notification)
            }

            // Called after startForeground, so the sound plays while the service is already in the
            // foreground. If a ring is already active, this call does nothing.
            startNativeRingtone()

            // Android can reject background activity starts. The foreground
            // notification and bundled ringtone remain active either way.
            try {
                val activityIntent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    putExtra("payload", HashMap(payload))
                }
                startActivity(activityIntent)
                Log.d(TAG, "Incoming-order activity launch requested type=$type")
            } catch (error: Exception) {
                Log.e(TAG, "Incoming-order activity launch rejected; ringtone continues", error)
            }

            // Stop the service once this offer's ring duration has passed; an earlier offer's
            // pending stop is dropped.
            stopHandler.removeCallbacksAndMessages(null)
            // stopSelf triggers onDestroy, which stops the ringtone and cancels the order
            // notification, so this delay sets how long the ring lasts.
            stopHandler.postDelayed({
                stopSelf()
            }, ringDurationMs(payload))

        } else {
            // General Notification Logic
            val title = payload["title"] as? String ?: "Notification"
            // The message comes from description first, then body, then a fixed fallback; a
            // non-String value is treated as missing.
            val message = payload["description"] as? String ?: payload["body"] as? String ?: "You have a new notification."

            val notification = NotificationCompat.Builder(this, CHANNEL_GENERAL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id ranges from 1000 to 1999, taken from the current millisecond. For example, a
            // time ending in 437 gives 1437, so successive notifications usually do not replace
            // each other.
            manager.notify(GENERAL_NOTIF_ID + (System.currentTimeMillis() % 1000).toInt(), notification)
            stopSelf()
        }

        return START_NOT_STICKY
    }

    private fun persistPendingIncomingOrder(payload: Map<String, Any?>) {
        // The staleness check is repeated here so that a payload that has already expired never
        // replaces the saved entry; it only clears it.
        if (isStaleRingPayload(payload)) {
            clearPendingIncomingOrder()
            return
        }

        try {
            val json = JSONObject()
            for ((key, value) in payload) {
                // Every value is stored as its string form, so the reader gets strings even for
                // numeric or boolean fields.
                json.put(key, value!!.toString())
            }
            // apply() writes asynchronously, so the service does not block on disk.
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString(PENDING_INCOMING_ORDER_KEY, json.toString())
                .apply()
        } catch (error: Exception) {
            Log.w(TAG, "Failed to persist pending incoming order", error)
        }
    }

    /**
     * Removes only the saved order key; the other Flutter preferences are left as they are.
     */
    private fun clearPendingIncomingOrder() {
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .remove(PENDING_INCOMING_ORDER_KEY)
            .apply()
    }

    private fun startNativeRingtone() {
        // The static flag stops a second offer from starting another player on top of a sound that
        // is still looping.
        if (nativeRingActive) return

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerMode = audioManager.ringerMode
        val ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        val notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        Log.d(
            TAG,
            "Incoming offer audio state ringerMode=$ringerMode ringVolume=$ringVolume " +
                "notificationVolume=$notificationVolume alarmVolume=$alarmVolume",
        )
        // The sound plays only in normal ringer mode with a ring volume above 0. The notification
        // and alarm volumes are logged but do not affect this decision.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL || ringVolume <= 0) {
            nativeRingActive = false
            Log.d(TAG, "Custom incoming-order sound suppressed by device ringer mode")
            return
        }

        var descriptor: AssetFileDescriptor? = null
        try {
            // Reads the Flutter-bundled asset through a file descriptor, which needs the asset to
            // be stored uncompressed in the APK.
            descriptor = assets.openFd("flutter_assets/assets/notification.mp3")
            val player = MediaPlayer()
            // The player is stored before it is prepared, so the catch block can release a player
            // that failed partway through setup.
            ringtonePlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            player.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.length,
            )
            // Looping keeps the sound going until stopNativeRingtone runs, whether from cancel,
            // failure or onDestroy.
            player.isLooping = true
            player.prepare()
            player.start()
            // The player has the data open by this point, so the descriptor is no longer needed.
            descriptor.close()
            nativeRingActive = true
            Log.d(TAG, "Native incoming-order ringtone started")
        } catch (error: Exception) {
            // Do not substitute the system ringtone; the bundled app sound is
            // the only alert sound.
            Log.e(TAG, "Bundled incoming-order sound failed; no fallback sound will be used", error)
            // Releases whatever was opened before the failure; the flag stays false, so a later
            // offer can try again.
            descriptor?.close()
            ringtonePlayer?.release()
            ringtonePlayer = null
            nativeRingActive = false
        }
    }

    private fun stopNativeRingtone() {
        // Safe to call when no player exists. The flag is still reset afterwards, so
        // isNativeRingActive reads false after any call.
        try {
            ringtonePlayer?.stop()
        } catch (error: Exception) {
            // stop() can fail in an invalid player state; the player is released below.
        } finally {
            ringtonePlayer?.release()
            ringtonePlayer = null
        }
        nativeRingActive = false
        Log.d(TAG, "Native incoming-order ringtone stopped")
    }

    override fun onDestroy() {
        // The sound is stopped before the notification is removed, so no audio outlives the
        // service.
        stopNativeRingtone()
        try {
            // STOP_FOREGROUND_REMOVE drops the foreground notification. The explicit cancel also
            // covers an order notification that is still posted.
            stopForeground(STOP_FOREGROUND_REMOVE)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(ORDER_NOTIF_ID)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear incoming order foreground notification", e)
        }
        super.onDestroy()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26 on; older versions post without them.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not reset the settings the user has
        // changed, so this call is safe on every service start.
        val orderChannel = NotificationChannel(
            CHANNEL_ORDER_ID,
            "Incoming Order",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming offers; custom app sound follows device mode"
            // The channel itself is silent; the app's bundled sound is played
            // only when the device ringer mode allows it.
            setSound(null, null)
            // Only lights are enabled here; sound and vibration stay off, so the bundled player is
            // the only audible alert.
            enableLights(true)
            enableVibration(false)
            // Public lockscreen visibility shows the full order text on a locked device.
            setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
        manager.createNotificationChannel(orderChannel)

        // Non-order payloads use default importance and the channel's default sound.
        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL_ID,
            "General Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Payout and penalty updates"
        }
        manager.createNotificationChannel(generalChannel)
    }

    /**
     * Returns null, so clients cannot bind to the service; it can only be started with intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
