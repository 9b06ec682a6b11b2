package tiny.lib.ads;

/**
 * Interstitial callbacks for the screen that asked for the ad.
 */
public interface AdCallback {
    void onAdLoaded();

    void onAdFailed();

    void onAdClosed();

    default void onAdClicked() {
    }
}
