package tiny.lib.ads;

/**
 * Provider callbacks; onAdFailed drives the interstitial fallback chain.
 */
public interface AdListener {
    void onAdLoaded(final AdProvider2 adProvider);

    void onAdFailed(final AdProvider2 adProvider);

    void onAdClosed();

    void onAdClicked();
}
