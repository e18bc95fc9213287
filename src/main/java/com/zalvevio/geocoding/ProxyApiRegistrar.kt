package com.zalvevio.geocoding

import android.os.Handler
import android.os.Looper
import com.zalvevio.geocoding.proxies.GeocodeListenerProxyApi
import io.flutter.plugin.common.BinaryMessenger

/**
 * The app's registrar: messages to Dart go from the main thread, so geocoder results that arrive
 * on other threads are posted there first.
 */
class ProxyApiRegistrar(binaryMessenger: BinaryMessenger) :
    AndroidGeocoderLibraryPigeonProxyApiRegistrar(binaryMessenger) {
    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    override fun getPigeonApiGeocodeListener(): PigeonApiGeocodeListener = GeocodeListenerProxyApi(this)
}
