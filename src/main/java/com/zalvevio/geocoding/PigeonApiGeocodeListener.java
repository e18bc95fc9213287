package com.zalvevio.geocoding;

import android.location.Address;
import android.location.Geocoder.GeocodeListener;
import java.util.Arrays;
import java.util.List;

/**
 * The GeocodeListener API shared with Dart: it makes listeners for Dart and sends each listener's
 * results to Dart over the registrar's messenger, with the listener they belong to.
 */
public abstract class PigeonApiGeocodeListener {
    static final String CHANNEL_PREFIX = "dev.flutter.pigeon.geocoding.GeocodeListener.";

    private final AndroidGeocoderLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public PigeonApiGeocodeListener(AndroidGeocoderLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidGeocoderLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public abstract GeocodeListener pigeon_defaultConstructor();

    public void onGeocode(GeocodeListener pigeon_instance, List<Address> addresses, Runnable callback) {
        send("onGeocode", Arrays.asList(pigeon_instance, addresses), callback);
    }

    public void onError(GeocodeListener pigeon_instance, String errorMessage, Runnable callback) {
        send("onError", Arrays.asList(pigeon_instance, errorMessage), callback);
    }

    private void send(String method, List<Object> message, Runnable callback) {
        pigeonRegistrar.getBinaryMessenger().send(CHANNEL_PREFIX + method, message, reply -> callback.run());
    }
}
