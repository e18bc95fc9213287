package com.zalvevio.geocoding

import io.flutter.plugin.common.BinaryMessenger

/**
 * Joins the geocoding APIs to Dart over [binaryMessenger]; the subclass gives each API.
 */
abstract class AndroidGeocoderLibraryPigeonProxyApiRegistrar(val binaryMessenger: BinaryMessenger) {
    abstract fun getPigeonApiGeocodeListener(): PigeonApiGeocodeListener

    /** Answers Dart's request for a new GeocodeListener. */
    fun setUp() {
        binaryMessenger.setMessageHandler(PigeonApiGeocodeListener.CHANNEL_PREFIX + "pigeon_defaultConstructor") { _, reply ->
            reply.reply(getPigeonApiGeocodeListener().pigeon_defaultConstructor())
        }
    }
}
