// Stand-in for the StartApp SDK (stubs/): StartAppSDK, keeping the ids and the consent it is given.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {
    static String appId;
    static boolean userConsent;

    public static void init(Context context, String developerId, String appId, boolean enableReturnAds) {
        init(context, appId, enableReturnAds);
    }

    public static void init(Context context, String appId, boolean enableReturnAds) {
        StartAppSDK.appId = appId;
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        userConsent = enabled;
    }
}
