/*
 * Callbacks a provider uses to report load, failure, close and click.
 */
package tiny.lib.ads;

public interface AdListener {
    void onAdLoaded(final AdProvider adProvider);

    void onAdFailed(final AdProvider adProvider);

    void onAdClosed();

    void onAdClicked();
}
