/*
 * Implements the Pigeon proxy API for Android's Geocoder.GeocodeListener. The default constructor
 * returns a listener that forwards each geocode result or error to this API's onGeocode or onError
 * on the main thread. The replies to those calls are ignored.
 */
package com.zalvevio.geocoding.proxies

import android.location.Address
import android.location.Geocoder.GeocodeListener
import com.zalvevio.geocoding.AndroidGeocoderLibraryPigeonProxyApiRegistrar
import com.zalvevio.geocoding.PigeonApiGeocodeListener
import com.zalvevio.geocoding.ProxyApiRegistrar

class GeocodeListenerProxyApi(pigeonRegistrar: AndroidGeocoderLibraryPigeonProxyApiRegistrar) :
    PigeonApiGeocodeListener(pigeonRegistrar) {
    override fun getPigeonRegistrar(): ProxyApiRegistrar {
        // Narrows the registrar to ProxyApiRegistrar.
        return super.getPigeonRegistrar() as ProxyApiRegistrar
    }

    override fun pigeon_defaultConstructor(): GeocodeListener {
        return GeocodeListenerImpl(this)
    }

    class GeocodeListenerImpl(val api: GeocodeListenerProxyApi) : GeocodeListener {
        override fun onGeocode(addresses: List<Address>) {
            // Moves onto the main thread before calling the Pigeon method. The empty callback
            // discards the reply.
            api.pigeonRegistrar.runOnMainThread {
                api.onGeocode(this, addresses) { }
            }
        }

        override fun onError(errorMessage: String?) {
            api.pigeonRegistrar.runOnMainThread {
                api.onError(this, errorMessage) {}
            }
        }
    }
}
