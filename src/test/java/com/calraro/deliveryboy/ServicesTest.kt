/*
 * Robolectric tests of the background location service, the incoming-order ring service and the
 * push worker. They cover foreground notifications and their channels, the looping tone, the ring
 * timer, rejected offers, cancellation, general notifications, and how the worker starts the
 * service. Every ring service built here is kept so tearDown can destroy it. The MediaPlayer that
 * Robolectric creates is captured so its state can be checked.
 */
package com.calraro.deliveryboy

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Every controller that start() builds; tearDown destroys each one so no ring outlives its
     * test.
     */
    private val services = ArrayList<ServiceController<IncomingOrderService>>()
    /**
     * The most recently created MediaPlayer, set by the create listener in setUp.
     */
    private var player: MediaPlayer? = null

    @Before
    fun setUp() {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Gives every data source empty media info, so Robolectric's player accepts whatever tone
        // the service sets.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        stopLaunched()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Builds the service with a payload intent, records the controller for tearDown, then runs
     * onCreate and one onStartCommand.
     */
    private fun start(vararg entries: Pair<String, Any?>) =
        Robolectric.buildService(IncomingOrderService::class.java, payloadIntent(IncomingOrderService::class.java, *entries))
            .also { services.add(it) }.create().startCommand(0, 1)

    private fun ring(vararg entries: Pair<String, Any?>): IncomingOrderService = start(*entries).get()

    private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key).toString()

    @Test
    fun locationServiceRunsInTheForegroundAndReopensTheApp() {
        val activity = launch(Intent(app, MainActivity::class.java)).get()
        // Dart's codec sends a number that fits in 32 bits as an Integer.
        activity.messenger.invokeFromDart("com.sixamtech/background_service", "startService", 5)
        val start = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, start.component!!.className)
        // The Integer 5 from Dart arrives as the long extra callback_handle.
        assertEquals(5L, start.getLongExtra("callback_handle", 0))

        val controller = Robolectric.buildService(BackgroundService::class.java, start).create()
        val shadow = shadowOf(controller.get())
        // Foreground id 101 on dinein with the app's icon: the notification built by
        // Notifications.
        assertEquals(101, shadow.lastForegroundNotificationId)
        assertEquals("dinein", shadow.lastForegroundNotification.channelId)
        assertEquals(R.drawable.notification_icon, shadow.lastForegroundNotification.smallIcon.resId)

        controller.startCommand(0, 1)
        // A start intent with no payload opens nothing.
        assertNull(shadow.nextStartedActivity)
        // Payload keys are turned into strings and the null key is dropped, so {7:"a", null:"b"}
        // reopens MainActivity with {"7":"a"}.
        controller.withIntent(Intent().putExtra("payload", hashMapOf<Any?, Any?>(7 to "a", null to "b"))).startCommand(0, 2)
        val opened = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(hashMapOf("7" to "a"), opened.getSerializableExtra("payload"))

        activity.messenger.invokeFromDart("com.sixamtech/background_service", "stopService")
        // stopService from Dart stops BackgroundService.
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun ringPlaysTheToneOpensTheAppAndStopsAfterItsDuration() {
        // Only the food flag is set; new_order is rung as a food order, with the title Incoming
        // Food Order.
        prefs().edit().putBoolean("flutter.is_food_driver_active", true).commit()
        val controller = start("type" to "new_order", "order_id" to "7", "ring_timeout_seconds" to "5")
        val service = controller.get()
        val shadow = shadowOf(service)

        // The ring runs in the foreground with id 999 on incoming_order_custom_v2, and tapping the
        // notification opens MainActivity.
        assertEquals(999, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("incoming_order_custom_v2", notification.channelId)
        assertEquals("Incoming Food Order", text(notification, Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The payload is stored as strings as the pending order.
        assertEquals(mapOf("type" to "new_order", "order_id" to "7", "ring_timeout_seconds" to "5"), pendingOrder())

        assertTrue(IncomingOrderService.isNativeRingActive())
        assertTrue(player!!.isLooping && player!!.isPlaying)
        // Ringing also opens MainActivity with the order as its payload.
        val opened = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("7", (opened.getSerializableExtra("payload") as Map<*, *>)["order_id"])

        // A second offer 3 s in rings for its own full duration.
        idle(3_000)
        controller.withIntent(payloadIntent(IncomingOrderService::class.java, "type" to "new_order", "order_id" to "8", "ring_timeout_seconds" to "5")).startCommand(0, 2)
        // At 4,999 ms after the second start, which is 7,999 ms after the first, the service still
        // rings, so the 5 s timer restarted with the new offer.
        idle(4_999)
        assertFalse(shadow.isStoppedBySelf)
        assertTrue(player!!.isPlaying)
        idle(1)
        // It stops itself exactly 5 s after the second offer.
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun ringWordingAndSilentRinger() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).putBoolean("flutter.is_package_driver_active", true).commit()
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
        val cash = shadowOf(ring("type" to "order_request", "payment_method" to "Cash on Delivery")).lastForegroundNotification
        // The payment_method "Cash on Delivery" changes the text to the cash food wording.
        assertEquals("You have a cash food order...", text(cash, Notification.EXTRA_TEXT))
        assertFalse(IncomingOrderService.isNativeRingActive())

        // package_name makes the offer a package, and the package wording is used even though
        // cash_order is set.
        val parcel = shadowOf(ring("type" to "order_request", "package_name" to "Box", "cash_order" to "yes")).lastForegroundNotification
        assertEquals("Incoming Package Delivery", text(parcel, Notification.EXTRA_TITLE))
        assertEquals("You have a package delivery request...", text(parcel, Notification.EXTRA_TEXT))
    }

    @Test
    fun blockedOfflineAndStaleOffersDoNotRing() {
        // blocked_until is a wall-clock time in milliseconds, 60 s ahead. It blocks the food
        // offer, while the package offer below still rings.
        prefs().edit().putBoolean("flutter.is_driver_active", true).putBoolean("flutter.is_package_driver_active", true)
            .putLong("flutter.blocked_until", System.currentTimeMillis() + 60_000).commit()
        val blocked = shadowOf(ring("type" to "order_request", "order_id" to "1"))
        // A blocked offer makes the service stop itself without ever going to the foreground.
        assertTrue(blocked.isStoppedBySelf)
        assertNull(blocked.lastForegroundNotification)
        assertEquals(999, shadowOf(ring("type" to "package_delivery", "order_id" to "2")).lastForegroundNotificationId)

        // Unblocked but offline: no ring, and no pending order is stored.
        prefs().edit().remove("flutter.blocked_until").putBoolean("flutter.is_driver_active", false).commit()
        val offline = shadowOf(ring("type" to "order_request", "order_id" to "3"))
        assertNull(offline.lastForegroundNotification)
        assertNull(pendingOrder())

        // A pending payload is planted; after the stale offer it reads null.
        prefs().edit().putBoolean("flutter.is_driver_active", true).putString("flutter.pending_incoming_order_payload", "{}").commit()
        // An expires_at 1 ms in the past makes the offer stale.
        val stale = shadowOf(ring("type" to "order_request", "expires_at" to (System.currentTimeMillis() - 1).toString()))
        assertNull(stale.lastForegroundNotification)
        assertNull(pendingOrder())
    }

    @Test
    fun cancelledOfferStopsTheRingAndReachesOnlyARunningApp() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        val service = start("type" to "order_request", "order_id" to "9")
        assertTrue(IncomingOrderService.isNativeRingActive())
        launch(Intent(app, MainActivity::class.java))
        // Clears the activity that the ring opened, so the check below sees only the start caused
        // by the cancel.
        shadowOf(app).clearNextStartedActivities()

        val cancel = payloadIntent(IncomingOrderService::class.java, "type" to "offer_cancelled", "order_id" to "9")
        // Cancelling the ringing order stops the ring, ends the player, clears the pending order
        // and removes notification 999.
        service.withIntent(cancel).startCommand(0, 2)
        assertFalse(IncomingOrderService.isNativeRingActive())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(pendingOrder())
        assertTrue(manager.activeNotifications.none { it.id == 999 })
        // With MainActivity running, the cancel payload is passed on to it.
        assertEquals("offer_cancelled", (shadowOf(app).nextStartedActivity.getSerializableExtra("payload") as Map<*, *>)["type"])

        stopLaunched()
        // After stopLaunched no activity is running, so the same cancel opens nothing.
        service.withIntent(cancel).startCommand(0, 3)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun otherPayloadsPostAGeneralNotification() {
        // Other payload types post a general notification that uses title and description; body is
        // not shown.
        ring("type" to "payout", "title" to "Paid", "description" to "Payout sent", "body" to "unused")
        Thread.sleep(2) // the id comes from the wall clock's milliseconds
        ring("type" to "penalty")
        val posted = shadowOf(manager).activeNotifications
        assertEquals(2, posted.size)
        // Ids lie in 1000..1999 on high_importance_channel, and penalty, which has no texts, gets
        // the default title and text.
        assertTrue(posted.all { it.id in 1000..1999 && it.notification.channelId == "high_importance_channel" })
        val texts = posted.map { text(it.notification, Notification.EXTRA_TITLE) to text(it.notification, Notification.EXTRA_TEXT) }
        assertEquals(setOf("Paid" to "Payout sent", "Notification" to "You have a new notification."), texts.toSet())
    }

    /** The context WorkManager hands the worker; it records how the worker starts the service. */
    private class RecordingContext(base: Context) : ContextWrapper(base) {
        /**
         * Intents the worker passed to startForegroundService, and below, those passed to
         * startService; each is forwarded to the real context after being recorded.
         */
        val foreground = ArrayList<Intent>()
        val plain = ArrayList<Intent>()
        override fun startForegroundService(service: Intent) = super.startForegroundService(service.also { foreground.add(it) })
        override fun startService(service: Intent) = super.startService(service.also { plain.add(it) })
    }

    /**
     * Runs the worker directly with the given input data, outside WorkManager.
     */
    private fun work(context: Context, vararg entries: Pair<String, Any?>) =
        IncomingOrderWorker(context, WorkerParameters(Data(mapOf(*entries)))).doWork()

    @Test
    fun pushWorkerStartsTheServiceForRingsAndOtherPayloads() {
        val context = RecordingContext(app)
        // Empty input data makes the worker fail.
        assertEquals(Worker.Result.failure(), work(context))
        // With no driver flag saved the worker still succeeds, but starts nothing.
        assertEquals(Worker.Result.success(), work(context, "type" to "order_request", "order_id" to 4))
        val sentAt = System.currentTimeMillis() - 91_000
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        // A sent_at 91 s old is stale: the worker succeeds, and still nothing has been started.
        assertEquals(Worker.Result.success(), work(context, "type" to "order_request", "sent_at" to sentAt))
        assertTrue(context.foreground.isEmpty() && context.plain.isEmpty())

        assertEquals(Worker.Result.success(), work(context, "type" to "order_request", "order_id" to 4))
        // An active driver's offer starts the ring service in the foreground, with the payload
        // values as strings.
        assertEquals(hashMapOf("type" to "order_request", "order_id" to "4"), context.foreground.single().getSerializableExtra("payload"))
        assertEquals(IncomingOrderService::class.java.name, context.foreground.single().component!!.className)
        // A cancellation starts the service with plain startService, not as a foreground service.
        work(context, "type" to "offer_cancelled", "order_id" to 4)
        assertEquals("offer_cancelled", (context.plain.single().getSerializableExtra("payload") as Map<*, *>)["type"])
    }
}
