/*
 * Unit tests of the offer rules: staleness read from expiry and sent-time fields, the clamped ring
 * duration, detection of package payloads, and the per-service driver flags. Workers and services
 * run directly under Robolectric. The visible outcome is either a started service or a service
 * that stopped itself.
 */
package com.calraro.deliveryboy

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import androidx.work.Data
import androidx.work.WorkerParameters

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Read anew on each use, so each check sees the current wall clock in milliseconds.
     */
    private val now get() = System.currentTimeMillis()

    @Test
    fun anExplicitExpiryDecidesStalenessBeforeTheSentTime() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        fun starts(vararg entries: Pair<String, Any?>): Boolean {
            IncomingOrderWorker(app, WorkerParameters(Data(mapOf("type" to "order_ring", *entries)))).doWork()
            // A started service means the worker accepted the offer. nextStartedService also takes
            // that start off the queue, so each call sees only its own start.
            return shadowOf(app).nextStartedService != null
        }
        // An expires_at given in seconds and 60 s ahead keeps the offer live, even though
        // fcm_sent_at is ten minutes old.
        assertTrue(starts("expires_at" to (now / 1000 + 60), "fcm_sent_at" to now - 600_000))
        // A ring_expires_at given in milliseconds and 1 ms past rejects the offer, even with a
        // fresh sent_at.
        assertFalse(starts("ring_expires_at" to now - 1, "sent_at" to now))
        // With no expiry field, a ring_sent_at 90 s old still passes; ServicesTest shows that a
        // sent_at 91 s old is rejected.
        assertTrue(starts("ring_sent_at" to now - 90_000))
    }

    @Test
    fun ringDurationIsClampedAndNeverOutlastsTheOffer() {
        prefs().edit().putBoolean("flutter.is_driver_active", true).commit()
        fun stopsAfter(expected: Long, vararg entries: Pair<String, Any?>) {
            val service = Robolectric.buildService(IncomingOrderService::class.java, payloadIntent(IncomingOrderService::class.java, "type" to "order_ring", *entries))
                .create().startCommand(0, 1)
            // The service is still running 50 ms before the expected time and has stopped itself
            // exactly at it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(expected - 50))
            assertFalse(shadowOf(service.get()).isStoppedBySelf)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
        }
        // A 30 s timeout is clamped down to 15 s.
        stopsAfter(15_000, "ring_timeout_seconds" to "30")
        // A 0 s timeout is raised to 1 s.
        stopsAfter(1_000, "ring_timeout_seconds" to "0")
        // An offer that expires 4 s from now cuts the ring to 4 s.
        stopsAfter(4_000, "offer_expires_at" to (now + 4_000).toString())
    }

    @Test
    fun packagePayloadsAreDetectedFromAnyOfTheirFields() {
        // Padded text in any case, a numeric request id, or any package field counts as a package.
        val detected = listOf(
            mapOf("delivery_type" to " Parcel-Delivery "),
            mapOf("is_package" to "YES"),
            mapOf("package_request_id" to 12),
            mapOf("package_size" to "small"),
        )
        // A zero id, the text "null", "no" and a plain food order do not count as a package.
        val notDetected = listOf(
            mapOf("type" to "order_request", "order_id" to "5"),
            mapOf("package_delivery_request_id" to "0"),
            mapOf("package_name" to "null"),
            mapOf("is_package_delivery" to "no"),
        )
        detected.forEach { assertTrue(it.toString(), DriverServiceAvailability.isPackagePayload(it)) }
        notDetected.forEach { assertFalse(it.toString(), DriverServiceAvailability.isPackagePayload(it)) }
    }

    @Test
    fun serviceAvailabilityReadsTheFlagOfThePayloadsService() {
        val prefs = prefs()
        val food = mapOf("type" to "order_request")
        val parcel = mapOf("type" to "package")
        // With no flags saved, no service counts as active.
        assertFalse(DriverServiceAvailability.isServiceActive(food, prefs))

        prefs.edit().putBoolean("flutter.is_driver_active", true).commit()
        // is_driver_active alone turns on food offers but not package offers.
        assertTrue(DriverServiceAvailability.isServiceActive(food, prefs))
        assertFalse(DriverServiceAvailability.isServiceActive(parcel, prefs))

        // Per-service flags take precedence: a false food flag turns food off even while
        // is_driver_active is still true.
        prefs.edit().putBoolean("flutter.is_food_driver_active", false).putBoolean("flutter.is_package_driver_active", true).commit()
        assertFalse(DriverServiceAvailability.isServiceActive(food, prefs))
        assertTrue(DriverServiceAvailability.isServiceActive(parcel, prefs))
    }
}
