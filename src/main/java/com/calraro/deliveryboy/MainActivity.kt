/*
 * Hosts the Flutter engine on Android, creates notification channels and method channels, and
 * forwards order payloads from launch and new intents to Dart. Each intent passes through
 * deliverPayloadFromIntent. It drops incoming-order payloads for an inactive service or past their
 * expiry, saves the rest to shared preferences and opens a volume-key silence window.
 * schedulePayloadDelivery then sends the map as showIncomingCall several times. dispatchKeyEvent,
 * markVolumeSilenced and the delivery path share the silence fields, so a volume press inside the
 * window asks Dart to silence and tags later copies of that request. orderChannel stays null until
 * configureFlutterEngine runs, and sends before then are skipped.
 */
package com.calraro.deliveryboy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import com.zalvevio.geocoding.ProxyApiRegistrar

class MainActivity : FlutterActivity(){

    /**
     * End of the window, in epoch ms, during which a volume key press silences the ring. 0 means
     * no window, and the first press inside it resets the value to 0, so only one press is
     * consumed.
     */
    private var incomingOrderSilenceUntilMs: Long = 0L
    /**
     * Request id of the order that opened the current window, copied into volumeSilencedOrderId
     * when a volume press silences it.
     */
    private var incomingOrderSilenceOrderId: String? = null
    /**
     * Request id last silenced by volume. markVolumeSilenced compares each outgoing payload with
     * it, and it is kept until another press replaces it.
     */
    private var volumeSilencedOrderId: String? = null
    /**
     * Every send on this channel uses a safe call, so anything sent while it is still null is
     * dropped.
     */
    private var orderChannel: MethodChannel? = null

    companion object {
        /**
         * Stored in the "FlutterSharedPreferences" file under the "flutter." prefix, the layout
         * the shared_preferences plugin's Android store uses, so Dart can read it as
         * pending_incoming_order_payload.
         */
        private const val PENDING_INCOMING_ORDER_KEY = "flutter.pending_incoming_order_payload"
        /**
         * Fallback staleness limit, used only when a payload has no expiry field: 90 s after its
         * sent time.
         */
        private const val RING_MAX_AGE_MS = 90_000L

        /**
         * Trims, lowercases and turns hyphens into underscores, so " New-Order " becomes
         * "new_order". Null becomes an empty string, which matches no type.
         */
        private fun normalizeType(type: String?): String =
            type?.trim().orEmpty().lowercase().replace("-", "_")

        /**
         * Types are compared after normalizeType, so "Order-Ring" and "order_ring" both count as a
         * ring.
         */
        private fun isRingType(type: String?): Boolean =
            normalizeType(type) in setOf(
                "order_request",
                "order_ring",
                "new_order",
                "package",
                "package_delivery",
                "package_delivery_request",
                "parcel_delivery",
                "parcel_delivery_request",
            )

        /**
         * True only when the type normalizes to "assign" and the first request id parses as a Long
         * above zero; "0", "-3" or "abc" give false.
         */
        private fun isAssignedOrderPayload(data: Map<*, *>): Boolean {
            if (normalizeType(data["type"]?.toString()) != "assign") return false
            val requestId = payloadRequestId(data) ?: return false
            return requestId.toLongOrNull()?.let { it > 0 } ?: false
        }

        /**
         * Takes the first non-blank trimmed value in key order, so {"order_id": " ", "request_id":
         * "42"} yields "42". Values of any type are turned into strings.
         */
        private fun payloadRequestId(data: Map<*, *>): String? =
            listOf("order_id", "package_delivery_request_id", "package_request_id", "request_id", "id")
                .mapNotNull { key -> data[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() } }
                .firstOrNull()

        /**
         * Accepts anything whose string form parses as a Long. Values up to 9,999,999,999 count as
         * seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms. Larger values stay as
         * milliseconds, and 0 or negatives pass unchanged.
         */
        private fun parseEpochMillis(raw: Any?): Long? {
            val numeric = raw?.toString()?.trim()?.toLongOrNull() ?: return null
            // Values small enough to be epoch seconds are converted to milliseconds.
            return if (numeric in 1..9_999_999_999L) numeric * 1_000 else numeric
        }

        /**
         * An expiry field, when present, decides alone: the payload is stale only once now is past
         * it, however old its sent time. Without expiry, it is stale when a sent time is more than
         * RING_MAX_AGE_MS old; with neither field, it is never stale.
         */
        private fun isStaleRingPayload(data: Map<*, *>): Boolean {
            val now = System.currentTimeMillis()
            val expiresAt = parseEpochMillis(data["ring_expires_at"])
                ?: parseEpochMillis(data["expires_at"])
                ?: parseEpochMillis(data["offer_expires_at"])
            if (expiresAt != null) return now > expiresAt

            val sentAt = parseEpochMillis(data["fcm_sent_at"])
                ?: parseEpochMillis(data["ring_sent_at"])
                ?: parseEpochMillis(data["sent_at"])
            return sentAt != null && now - sentAt > RING_MAX_AGE_MS
        }

        /**
         * Length of the volume-silence window. The timeout defaults to 15 s, also for non-numeric
         * input, and is clamped to 1–15 s, so "30" gives 15,000 and "0" gives 1,000. An expiry 4 s
         * away shortens it to 4,000, and an expiry already past still leaves 1,000.
         */
        private fun ringDurationMs(data: Map<*, *>): Long {
            val now = System.currentTimeMillis()
            val timeoutMs = (data["ring_timeout_seconds"]?.toString()?.toLongOrNull() ?: 15L)
                .times(1_000)
                .coerceIn(1_000L, 15_000L)
            val expiresAt = parseEpochMillis(data["ring_expires_at"])
                ?: parseEpochMillis(data["expires_at"])
                ?: parseEpochMillis(data["offer_expires_at"])
            return if (expiresAt != null) {
                minOf(timeoutMs, (expiresAt - now).coerceAtLeast(1_000L))
            } else {
                timeoutMs
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register LifecycleDetector (foreground/background tracking)
        application.registerActivityLifecycleCallbacks(
            LifecycleDetector.getActivityLifecycleCallbacks()
        )

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("dinein", "DineIn Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Background service & general notifications"
            }
            manager.createNotificationChannel(channel)

            // Incoming order — silent channel; the app plays its own sound.
            val incomingOrderChannel = NotificationChannel(
                "incoming_order_custom_v2",
                "Incoming Order",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming offers; custom app sound follows device mode"
                setSound(null, null)
                enableLights(true)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(incomingOrderChannel)

            // Order status — keep Android's default sound for status updates.
            val orderStatusChannel = NotificationChannel(
                "order_status_channel",
                "Order Status Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Alerts for order confirmations, processing, delivery, etc."
                enableLights(false)
                enableVibration(false)
            }
            manager.createNotificationChannel(orderStatusChannel)

            // Payout — keep Android's default sound for payout updates.
            val payoutChannel = NotificationChannel(
                "payout_channel",
                "Payout Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifies you when your payout has been processed"
            }
            manager.createNotificationChannel(payoutChannel)

            val penaltyChannel = NotificationChannel(
                "penalty_channel",
                "Penalty Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Alerts when a penalty is applied to your wallet"
            }
            manager.createNotificationChannel(penaltyChannel)
        }

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Register plugins
        BatteryOptimizationPlugin.registerWith(this, messenger, this)
        ProxyApiRegistrar(messenger).setUp()

        // Setup method channel for background service
        val backgroundChannel = MethodChannel(messenger, "com.sixamtech/background_service")
        // Each call gets exactly one reply: a success, notImplemented for unknown names, or an
        // EXCEPTION error carrying the message of anything thrown.
        backgroundChannel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "isIncomingOrderRinging" -> {
                        // Pure native check (no MethodChannel involvement).
                        result.success(IncomingOrderService.isNativeRingActive())
                    }
                    "stopIncomingOrderService" -> {
                        stopService(Intent(this@MainActivity, IncomingOrderService::class.java))
                        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        nm.cancel(IncomingOrderService.ORDER_NOTIF_ID)
                        result.success(null)
                    }
                    "getIncomingOfferRingerMode" -> {
                        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Replies with the raw AudioManager ringer mode integer: silent 0, vibrate
                        // 1, normal 2.
                        result.success(audio.ringerMode)
                    }
                    "clearPendingIncomingOrder" -> {
                        clearPendingIncomingOrder()
                        result.success(null)
                    }
                    "getPendingIncomingOrder" -> {
                        // Sends null when nothing is saved or the saved JSON cannot be parsed;
                        // otherwise a map whose values are all strings.
                        result.success(readPendingIncomingOrder())
                    }
                    "stopService" -> {
                        stopService(Intent(this, BackgroundService::class.java))
                        result.success(null)
                    }
                    "startService" -> {
                        // The argument arrives as an Integer or a Long, by its size. Any other type
                        // throws, and the catch below reports it as an EXCEPTION error.
                        BackgroundService.startService(this@MainActivity, (call.arguments as Number).toLong())
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error in background_service channel", e)
                result.error("EXCEPTION", e.localizedMessage, null)
            }
        }

        // Retain app state — sends app to background without destroying it.
        MethodChannel(messenger, "com.sixamtech/app_retain").setMethodCallHandler { call, result ->
            if (call.method == "sendToBackground") {
                // Passing true moves the task back even when this activity is not the task's root.
                moveTaskToBack(true)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // Cache the order channel so dispatchKeyEvent can invoke silenceIncomingCall directly.
        orderChannel = MethodChannel(messenger, "order_channel")

        // Handles the launch intent here, after orderChannel is set; later intents arrive through
        // onNewIntent.
        deliverPayloadFromIntent(intent, "configureFlutterEngine")
    }

    override fun getInitialRoute(): String = "/"


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("🔥MainActivity", "onNewIntent triggered")
        // setIntent makes getIntent return this newest intent instead of the one that first
        // launched the activity.
        setIntent(intent)

        deliverPayloadFromIntent(intent, "onNewIntent")
    }

    private fun deliverPayloadFromIntent(intent: Intent?, source: String) {
        // From API 33 the typed overload is used; before it, the untyped call with a safe cast
        // gives null for anything that is not a HashMap.
        val payloadData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getSerializableExtra("payload", HashMap::class.java)
        } else {
            intent?.getSerializableExtra("payload") as? HashMap<*, *>
        }
        // Keys are converted with toString and null keys are dropped, so the map sent on is
        // String-keyed.
        val normalizedData = payloadData?.mapNotNull { (key, value) ->
            key?.toString()?.let { it to value }
        }?.toMap()?.let { HashMap<String, Any?>(it) }

        if (normalizedData != null) {
            Log.d("MainActivity", "Payload source=$source")
            Log.d("🔥MainActivity", "📦 Payload in onNewIntent: $normalizedData")
            val payloadType = normalizedData["type"]?.toString()
            // Only payloads that pass one of these three tests face the service and staleness
            // checks below; other payloads go straight to delivery.
            val isIncomingOrderIntent = isRingType(payloadType) || isAssignedOrderPayload(normalizedData) ||
                DriverServiceAvailability.isPackagePayload(normalizedData)
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            if (isIncomingOrderIntent &&
                !DriverServiceAvailability.isServiceActive(normalizedData, prefs)) {
                Log.d("MainActivity", "Ignoring incoming order for an offline delivery service")
                return
            }

            if (isIncomingOrderIntent && isStaleRingPayload(normalizedData)) {
                Log.d(
                    "MainActivity",
                    "Ignoring stale incoming order intent type=$payloadType order=${normalizedData["order_id"]}"
                )
                // A stale offer also erases any saved pending order, so getPendingIncomingOrder no
                // longer returns an older one.
                clearPendingIncomingOrder()
                return
            }

            if (isIncomingOrderIntent) {
                // Saved before received_at is added, so the stored copy lacks that field.
                persistPendingIncomingOrder(normalizedData)
                // With ring_timeout_seconds "10" and no expiry, this opens a 10,000 ms window from
                // now.
                incomingOrderSilenceUntilMs = System.currentTimeMillis() + ringDurationMs(normalizedData)
                incomingOrderSilenceOrderId = payloadRequestId(normalizedData)
            }

            // This map is shared by every delivery attempt, so all attempts carry the same
            // received_at.
            normalizedData["received_at"] = System.currentTimeMillis().toString()
            schedulePayloadDelivery(normalizedData)
            return
        }

        Log.e("🔥MainActivity", "❌ No payload found in onNewIntent")
    }

    // Helper to safely invoke on the cached channel with a short delay
    private fun invokeShowIncomingCall(payload: HashMap<String, Any?>) {
        // Moves to the UI thread and waits a further 120 ms on the decor view. With no window or
        // no decor view, nothing is posted and the call is dropped.
        runOnUiThread {
            try {
                val decor = window?.decorView
                decor?.postDelayed({
                    try {
                        Log.d("🔥MainActivity", "Invoking showIncomingCall via cached channel: $payload")
                        // Rechecked just before sending, so a volume press after scheduling is
                        // reflected in this attempt.
                        markVolumeSilenced(payload)
                        orderChannel?.invokeMethod("showIncomingCall", payload)
                    } catch (e: Exception) {
                        Log.e("🔥MainActivity", "invokeMethod failed", e)
                    }
                }, 120)
            } catch (e: Exception) {
                Log.e("🔥MainActivity", "invokeShowIncomingCall failed", e)
            }
        }
    }

    private fun schedulePayloadDelivery(payload: HashMap<String, Any?>) {
        // Four attempts at 350, 1,200, 2,500 and 4,500 ms. With the 120 ms added by
        // invokeShowIncomingCall, they reach the channel about 470, 1,320, 2,620 and 4,620 ms
        // after the intent. A silence flag set after an early attempt stays in the shared map for
        // the later ones.
        val delaysMs = listOf(350L, 1_200L, 2_500L, 4_500L)
        delaysMs.forEachIndexed { index, delayMs ->
            Handler(mainLooper).postDelayed({
                Log.d("MainActivity", "Delivering incoming payload attempt=${index + 1} delayMs=$delayMs")
                markVolumeSilenced(payload)
                invokeShowIncomingCall(payload)
            }, delayMs)
        }
    }

    /**
     * Adds silenced_by_volume "true" only when the payload's request id equals the one last
     * silenced; before any silencing, payloads are left unchanged.
     */
    private fun markVolumeSilenced(payload: HashMap<String, Any?>) {
        val requestId = payloadRequestId(payload)
        if (volumeSilencedOrderId != null && requestId == volumeSilencedOrderId) {
            payload["silenced_by_volume"] = "true"
        }
    }

    private fun persistPendingIncomingOrder(payload: Map<*, *>) {
        // Rechecks staleness, so an expired payload clears the stored entry instead of replacing
        // it.
        if (isStaleRingPayload(payload)) {
            clearPendingIncomingOrder()
            return
        }
        // Every value is stored as its string form. Any failure while building or saving the JSON
        // is only logged, and nothing is written.
        try {
            val json = org.json.JSONObject()
            payload.forEach { (key, value) ->
                json.put(key as String, value!!.toString())
            }
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString(PENDING_INCOMING_ORDER_KEY, json.toString())
                .apply()
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to persist pending incoming order", e)
        }
    }

    private fun clearPendingIncomingOrder() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .remove(PENDING_INCOMING_ORDER_KEY)
            .apply()
    }

    private fun readPendingIncomingOrder(): HashMap<String, String>? {
        val raw = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString(PENDING_INCOMING_ORDER_KEY, null) ?: return null
        return try {
            val json = org.json.JSONObject(raw)
            val map = HashMap<String, String>()
            // optString gives each value as a string, so numbers or nested JSON come back as text.
            json.keys().forEach { key -> map[key] = json.optString(key) }
            map
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to read pending incoming order", e)
            null
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isVolumeKey = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        // Only a volume key-down inside the window is consumed; returning true keeps the system
        // from changing the volume. Key-ups and presses outside the window get the default
        // handling.
        if (event.action == KeyEvent.ACTION_DOWN && isVolumeKey) {
            if (System.currentTimeMillis() <= incomingOrderSilenceUntilMs) {
                incomingOrderSilenceUntilMs = 0L
                // Records the silenced request, so later delivery attempts for it carry
                // silenced_by_volume.
                volumeSilencedOrderId = incomingOrderSilenceOrderId
                Log.d("MainActivity", "Volume key pressed during incoming order; silencing ring")
                orderChannel?.invokeMethod("silenceIncomingCall", null)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
