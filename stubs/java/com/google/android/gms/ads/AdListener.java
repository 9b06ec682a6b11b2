// Stand-in for the AdMob SDK (stubs/): AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad has loaded. */
    public void onAdLoaded() {
    }

    /** The ad failed to load, with an error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was opened (shown full screen). */
    public void onAdOpened() {
    }

    /** The ad was closed. */
    public void onAdClosed() {
    }
}
