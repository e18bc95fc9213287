/*
 * Checks that a geocode listener which Dart constructs over the messenger delivers its results to
 * Dart only once the main looper runs, and then on the main thread. The test has Dart construct a
 * listener, records each Dart-side message together with whether it ran on the main looper, fires
 * both callbacks from a worker thread and then idles the main looper.
 */
package com.zalvevio.geocoding

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.calraro.deliveryboy.MainActivity
import com.calraro.deliveryboy.app
import com.calraro.deliveryboy.launch
import com.calraro.deliveryboy.messenger
import com.calraro.deliveryboy.stopLaunched
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GeocodeListenerProxyApiTest {
    @After
    fun tearDown() = stopLaunched()

    @Test
    fun geocodeResultsReachDartOnTheMainThread() {
        val messenger = launch(Intent(app, MainActivity::class.java)).get().messenger
        val prefix = "dev.flutter.pigeon.geocoding.GeocodeListener."
        val listener = messenger.sendFromDart(prefix + "pigeon_defaultConstructor", null) as Geocoder.GeocodeListener
        val received = ArrayList<Pair<Any?, Boolean>>()
        for (method in listOf("onGeocode", "onError")) {
            messenger.setDartHandler(prefix + method) { received.add(it to (Looper.myLooper() == Looper.getMainLooper())) }
        }
        val addresses = listOf(Address(Locale.US).apply { locality = "Dhaka" }, Address(Locale.US).apply { locality = "Khulna" })

        thread { listener.onGeocode(addresses); listener.onError("quota exceeded") }.join()
        // The worker thread has finished, yet nothing has arrived, so both callbacks were queued
        // for the main looper.
        assertTrue(received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Each message holds the listener followed by the callback's argument, in call order.
        assertEquals(listOf(listOf(listener, addresses) to true, listOf(listener, "quota exceeded") to true), received)
    }
}
