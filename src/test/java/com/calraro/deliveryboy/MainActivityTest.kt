/*
 * Robolectric tests of MainActivity. They cover engine setup at launch (notification channels,
 * method-channel handlers, initial route and foreground tracking), and how an order offer in the
 * launch intent is stored and handed to Dart on order_channel. They also cover which offers are
 * dropped, the volume key that silences the ring, and the background_service and app_retain
 * channels. Preferences are read through prefs(), and tearDown stops every activity that launch
 * started.
 */
package com.calraro.deliveryboy

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import io.flutter.plugin.common.MethodChannel.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The order offer payload, spread into payloadIntent by each test that needs one.
     */
    private val ring = arrayOf<Pair<String, Any?>>("type" to "order_request", "order_id" to "42")

    @After
    fun tearDown() = stopLaunched()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun appStartConfiguresTheEngine() {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
        val activity = controller.get()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // After setup, every channel the app posts to must exist, including dinein from
        // Notifications.
        for (id in listOf("dinein", "incoming_order_custom_v2", "order_status_channel", "payout_channel", "penalty_channel")) {
            assertNotNull(id, manager.getNotificationChannel(id))
        }
        for (channel in listOf("battery_optimization_channel", "com.sixamtech/background_service", "com.sixamtech/app_retain")) {
            // An unknown method answers notImplemented rather than getting no reply, which shows
            // that a handler is registered on each of these channels.
            assertEquals(channel, Reply(notImplemented = true), activity.messenger.invokeFromDart(channel, "unknown"))
        }
        assertEquals("/", activity.getInitialRoute())
        // After setup the activity counts as started, and stop() takes it out of
        // LifecycleDetector's set again.
        assertTrue(LifecycleDetector.isActivityRunning())
        controller.pause().stop()
        assertFalse(LifecycleDetector.isActivityRunning())
    }

    @Test
    fun incomingOrderIsHandedToDartFourTimes() {
        // An offer is only handed on to Dart while the driver is active.
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        val start = SystemClock.uptimeMillis()
        val activity = launch(payloadIntent(MainActivity::class.java, *ring)).get()
        // The offer is saved as the pending order at launch, before any delivery to Dart.
        assertEquals(mapOf("type" to "order_request", "order_id" to "42"), pendingOrder())

        // Deliveries fall due at these offsets from launch. Just before each one, index calls have
        // arrived; for example, at 1,319 ms exactly one call has arrived, and 1 ms later the
        // second lands.
        listOf(470L, 1_320L, 2_620L, 4_620L).forEachIndexed { index, due ->
            idle(start + due - 1 - SystemClock.uptimeMillis())
            assertEquals(index, activity.messenger.callsOn("order_channel").size)
            idle(1)
        }
        val calls = activity.messenger.callsOn("order_channel")
        assertEquals(4, calls.size)
        val delivered = calls.last().arguments as Map<*, *>
        assertEquals("showIncomingCall", calls.last().method)
        assertEquals("42", delivered["order_id"])
        // The last delivery is the order plus a received_at stamp.
        assertNotNull(delivered["received_at"])
    }

    @Test
    fun offlineOrStaleOffersAreNotHandedOn() {
        // A leftover pending payload is planted; while the driver is not active, nothing reaches
        // Dart and the pending order still reads as an empty map.
        prefs().edit().putString("flutter.pending_incoming_order_payload", "{}").commit()
        val offline = launch(payloadIntent(MainActivity::class.java, *ring)).get()
        idle(5_000)
        assertTrue(offline.messenger.sentToDart.isEmpty())
        assertEquals(emptyMap<String, Any>(), pendingOrder())

        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        // fcm_sent_at is given in seconds, 100 s in the past. The offer is treated as stale, and
        // the pending order reads null afterwards.
        val sentAt = System.currentTimeMillis() / 1000 - 100
        val stale = launch(payloadIntent(MainActivity::class.java, *ring, "fcm_sent_at" to sentAt.toString())).get()
        idle(5_000)
        assertTrue(stale.messenger.sentToDart.isEmpty())
        assertNull(pendingOrder())
    }

    @Test
    fun firstVolumeKeySilencesTheRing() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        val controller = launch(Intent(app, MainActivity::class.java))
        val activity = controller.newIntent(payloadIntent(MainActivity::class.java, *ring)).get()

        // The first volume key is consumed (true) and silences the ring; the second one is passed
        // on (false).
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        idle(5_000)
        val calls = activity.messenger.callsOn("order_channel")
        // Silencing is sent exactly once, yet all four deliveries still go out, and the first of
        // them is marked silenced_by_volume.
        assertEquals(1, calls.count { it.method == "silenceIncomingCall" })
        val deliveries = calls.filter { it.method == "showIncomingCall" }
        assertEquals(4, deliveries.size)
        assertEquals("true", (deliveries.first().arguments as Map<*, *>)["silenced_by_volume"])
    }

    @Test
    fun backgroundServiceChannelAnswers() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        // amount goes in as the Int 12 and comes back as "12", because the stored payload holds
        // its values as strings.
        val activity = launch(payloadIntent(MainActivity::class.java, *ring, "amount" to 12)).get()
        val channel = "com.sixamtech/background_service"
        fun call(method: String, arguments: Any? = null) = activity.messenger.invokeFromDart(channel, method, arguments)

        assertEquals(Reply(hashMapOf("type" to "order_request", "order_id" to "42", "amount" to "12")), call("getPendingIncomingOrder"))
        // Clearing the pending order makes the next get answer null.
        assertEquals(Reply(null), call("clearPendingIncomingOrder"))
        assertEquals(Reply(null), call("getPendingIncomingOrder"))
        assertEquals(Reply(false), call("isIncomingOrderRinging"))

        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals(Reply(AudioManager.RINGER_MODE_VIBRATE), call("getIncomingOfferRingerMode"))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts a notification with id 999, the id the ring service uses in the foreground, to
        // check that stopIncomingOrderService removes it.
        manager.notify(999, Notifications.buildForegroundNotification(app))
        assertEquals(Reply(null), call("stopIncomingOrderService"))
        assertEquals(IncomingOrderService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertTrue(manager.activeNotifications.none { it.id == 999 })

        assertEquals(Reply(notImplemented = true), call("unknown"))
        // A startService argument that is not a number makes the call answer with the EXCEPTION
        // error code instead of crashing the handler.
        assertEquals("EXCEPTION", call("startService", "not a long")!!.errorCode)
    }

    @Test
    fun sendToBackgroundMovesTheTaskBack() {
        val activity = launch(Intent(app, MainActivity::class.java)).get()
        assertEquals(Reply(null), activity.messenger.invokeFromDart("com.sixamtech/app_retain", "sendToBackground"))
        // sendToBackground answers null and moves the activity's task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
