// Stand-in for the AdMob SDK (stubs/): MobileAds; keeps the app id it starts with.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
