// Stand-in for the AdMob SDK (stubs/): AdRequest and its Builder, under the names its callers use (c_2, c_2.a_2).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class c_2 {
    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    private c_2(a_2 builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    /** The text an ad loaded with this request shows: npa=1 in any extras asks for a non-personalized ad. */
    String label() {
        for (Bundle extras : networkExtras.values()) {
            if ("1".equals(extras.getString("npa"))) {
                return "Ad (non-personalized)";
            }
        }
        return "Ad";
    }

    public static final class a_2 {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** addTestDevice */
        public a_2 b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /** addNetworkExtrasBundle */
        public a_2 a(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        /** build */
        public c_2 a() {
            return new c_2(this);
        }
    }
}
