package com.zalvevio.geocoding

import android.os.Handler
import android.os.Looper
import com.zalvevio.geocoding.proxies.GeocodeListenerProxyApi
import io.flutter.plugin.common.BinaryMessenger

/**
 * The app's registrar: Dart calls arrive on the main thread, so results from other threads are
 * posted there first.
 */
class ProxyApiRegistrar(binaryMessenger: BinaryMessenger) :
    AndroidGeocoderLibraryPigeonProxyApiRegistrar(binaryMessenger) {
    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    override fun getPigeonApiGeocodeListener(): PigeonApiGeocodeListener = GeocodeListenerProxyApi(this)
}
