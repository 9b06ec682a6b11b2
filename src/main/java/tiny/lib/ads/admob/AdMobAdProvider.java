/*
 * Adapts Google Mobile Ads to the library's AdProvider interface. Interstitials use one
 * InterstitialAd that the provider creates lazily and keeps. Banners are AdView children added to
 * an AdContainer. loadInterstitial has to succeed before showInterstitial can show anything. The
 * container's current ad view drives the banner lifecycle: it is paused on bind and hide, and
 * resumed on show or on a repeated load. Both ad kinds build their requests through
 * buildAdRequest, which adds test devices and, when consent is off, the non-personalized extra.
 */
package tiny.lib.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.ads.AdConfig;
import tiny.lib.ads.AdContainer;
import tiny.lib.ads.AdInjector;
import tiny.lib.ads.AdListener;
import tiny.lib.ads.AdProvider;
import tiny.lib.misc.layout.LayoutParamsBuilder;

/**
 * Interstitial calls go through the interstitial field, and loadBanner goes through a view of type
 * AdView in the container.
 */
public class AdMobAdProvider implements AdProvider {

    /**
     * Decides only what supportsBanner and supportsInterstitial report; All makes both return
     * true.
     */
    public enum AdType {
        Banner,
        Interstitial,
        All,
    }

    private final AdType adType;
    private InterstitialAd interstitial;
    /**
     * Ids added to every request after the fixed test device, in list order; an empty list adds
     * none.
     */
    private final List<String> testDeviceIds = new ArrayList<>();
    private String adUnitId;
    /**
     * Static, so a consent change made through any instance affects requests built by every
     * instance. Requests are personalized until setPersonalizedAdsConsent is called with false.
     */
    private static boolean personalizedAds = true;

    /**
     * The same adUnitId is used for the interstitial and for every banner this provider creates.
     */
    public AdMobAdProvider(final AdType adType,
                           final String adUnitId) {
        this.adUnitId = adUnitId;
        this.adType = adType;
    }

    /**
     * Shorthand for a provider that reports support for both banners and interstitials.
     */
    public AdMobAdProvider(final String adUnitId) {
        this(AdType.All, adUnitId);
    }

    @Override
    public void setListener(final AdListener listener) {
    }

    @Override
    public void setPersonalizedAdsConsent(final Context context, boolean enabled) {
        // Only the flag changes, and the context is not used. Ads already requested keep their old
        // request; the new value applies at the next buildAdRequest.
        personalizedAds = enabled;
    }

    @Override
    public void loadInterstitial(final Activity activity, final AdConfig config, @NonNull final AdListener listener,
                        final String keyForShare) {
        // When interstitial.isLoaded() is true, the listener gets onAdLoaded at once and no new request
        // is sent.
        if (interstitial != null && interstitial.isLoaded()) {
            listener.onAdLoaded(this);
            return;
        }
        // The InterstitialAd is built once, bound to the activity of the first load, and reused by
        // later loads even when another activity is passed.
        if (interstitial == null) {
            final InterstitialAd interstitial = new InterstitialAd
                    (activity);
            interstitial.setAdUnitId(adUnitId);
            this.interstitial = interstitial;
        }
        // A new listener replaces the old one on every load, so only the latest caller gets
        // events. The SDK's onAdOpened is reported as onAdClicked.
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(final int i) {
                super.onAdFailedToLoad(i);
                listener.onAdFailed(AdMobAdProvider.this);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                listener.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                listener.onAdLoaded(AdMobAdProvider.this);
            }
        });
        // After a failed load the same object is kept, and the next call sends a fresh request
        // through it.
        interstitial.loadAd(buildAdRequest());
    }

    @Override
    public boolean showInterstitial(final Activity activity, final AdConfig config, @NonNull final AdListener listener,
                           final String keyForShare) {
        if (interstitial != null && interstitial.isLoaded()) {
            // This replaces the listener set by loadInterstitial before interstitial.show() runs, so callbacks
            // from here go to this call's listener.
            interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(final int i) {
                    super.onAdFailedToLoad(i);
                    listener.onAdFailed(AdMobAdProvider.this);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    listener.onAdClicked();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    listener.onAdClosed();
                }
            });
            // Returns true as soon as show() is called. Open and close events arrive later through
            // the listener set just above, which has no onAdLoaded.
            interstitial.show();
            return true;
        } else {
            // When interstitial is null or interstitial.isLoaded() is false, the listener gets onAdFailed
            // and false is returned.
            listener.onAdFailed(this);
        }
        return false;
    }

    @Override
    public boolean supportsInterstitial() {
        // supportsInterstitial and supportsBanner depend only on adType, never on any load state.
        return adType == AdType.All || adType == AdType.Interstitial;
    }

    @Override
    public boolean supportsBanner() {
        return adType == AdType.All || adType == AdType.Banner;
    }

    @Override
    public boolean supportsRichMedia() {
        return false;
    }

    @Override
    public boolean supportsMR() {
        return false;
    }

    @Override
    public boolean supportsNative() {
        return false;
    }

    /**
     * Builds a new request on every call. The fixed test device comes first, then each id in
     * testDeviceIds. When personalizedAds is false, an AdMobAdapter extras bundle with "npa" set
     * to "1" is added.
     */
    private AdRequest buildAdRequest() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        // registers a fixed test device
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        for (int i = 0, count = testDeviceIds.size(); i < count; i++) {
            builder.addTestDevice(testDeviceIds.get(i));
        }
        // With consent on, no extras bundle is attached at all.
        if (!personalizedAds) {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    @Override
    public void bindContainer(@NonNull AdContainer container) {
        // Pauses an existing AdView so a freshly bound container stays idle until showInContainer
        // or loadBanner resumes it. Views of any other type are left untouched.
        final View view = container.getCurrentAdView();
        if (view instanceof AdView) {
            ((AdView) view).pause();
        }
    }

    @Override
    public void loadBanner(@NonNull AdContainer container, AdInjector.BannerType bannerType, String keyForShare) {
        final View view = container.getCurrentAdView();
        // An existing view of type AdView only gets resume(). No new view or request is made for it.
        if (view instanceof AdView) {
            ((AdView) view).resume();
        } else {  // No generic banner view can be found
            // The banner takes the container's context and fills the width, with its height
            // wrapping the content.
            final AdView adView = new AdView(container.getContext());
            container.addView(adView, LayoutParamsBuilder.withSize(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT)
                    .build());

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(final int i) {
                    super.onAdFailedToLoad(i);
                    // The SDK error code reaches the container as a decimal string; for example, 3
                    // becomes "3".
                    container.onProviderError(AdMobAdProvider.this, Integer.toString(i));
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    container.onAdLoaded(AdMobAdProvider.this);
                }
            });

            // Size, unit id and listener are all set before loadAd(buildAdRequest()) is called on the
            // new view.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adView.loadAd(buildAdRequest());
        }
    }

    @Override
    public void showInContainer(@NonNull AdContainer container) {
        final View view = container.getCurrentAdView();
        // Does nothing when the current view is not an AdView, for example before the first
        // loadBanner.
        if (view instanceof AdView) {
            ((AdView) view).resume();
        }
    }

    @Override
    public void hideInContainer(@NonNull AdContainer container) {
        final View view = container.getCurrentAdView();
        // Mirrors showInContainer: pause is called only on an AdView, and nothing else changes.
        if (view instanceof AdView) {
            ((AdView) view).pause();
        }
    }

    /**
     * The activity lifecycle hooks do nothing here; banners are paused and resumed through the
     * container methods instead.
     */
    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Always false, so this provider never handles a key-based show.
     */
    @Override
    public boolean tryShow(Activity activity, String keyForShare) {
        return false;
    }

}
