// Stand-in for the AdMob SDK (stubs/): MobileAds, under the name its callers use (i); keeps the app id it starts with.
package com.google.android.gms.ads;

import android.content.Context;

public final class i {
    static String appId;

    /** initialize(context, appId) */
    public static void a(Context context, String applicationId) {
        appId = applicationId;
    }
}
