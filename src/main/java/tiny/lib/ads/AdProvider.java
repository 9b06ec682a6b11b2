/*
 * Contract each ad network adapter fulfils for AdInjector and AdContainer: activity lifecycle
 * hooks, consent updates, interstitial load and show reported through an AdListener, banner
 * binding into a container, and native tryShow for exit ads. The supports* queries describe which
 * formats a provider can serve.
 */
package tiny.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public interface AdProvider {
    void onResume(Activity activity);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void loadInterstitial(Activity activity, AdConfig adConfig, AdListener adListener, String placementId);

    void setPersonalizedAdsConsent(Context context, boolean personalizedAdsConsent);

    void bindContainer(AdContainer container);

    void loadBanner(AdContainer container, AdInjector.BannerType bannerType, String placementId);

    void setListener(AdListener adListener);

    /**
     * Checked by the interstitial scan, which skips any provider returning false.
     */
    boolean supportsInterstitial();

    /**
     * Returning true stops showExitAd from trying later native providers.
     */
    boolean tryShow(Activity activity, String placementId);

    void onPause(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void showInContainer(@NonNull AdContainer container);

    boolean supportsBanner();

    /**
     * Its return value is passed straight back by showInterstitialOfType.
     */
    boolean showInterstitial(Activity activity, AdConfig adConfig, AdListener adListener, String placementId);

    void hideInContainer(@NonNull AdContainer container);

    boolean supportsRichMedia();

    boolean supportsMR();

    boolean supportsNative();
}
