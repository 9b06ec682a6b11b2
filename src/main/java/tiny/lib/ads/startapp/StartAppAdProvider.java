/*
 * Adapts the StartApp SDK to the library's AdProvider interface. The first banner or interstitial
 * call initializes the SDK once per provider instance, using appId, an optional developerId and
 * preloadAds, and then disables the splash. ensureAd lazily creates one StartAppAd, but only when
 * interstitials or preloading are on; that ad serves interstitials and receives the activity
 * lifecycle calls. The fluent setters have to run before first use, because init reads their
 * fields only once.
 */
package tiny.lib.ads.startapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import tiny.lib.ads.AdConfig;
import tiny.lib.ads.AdContainer;
import tiny.lib.ads.AdInjector;
import tiny.lib.ads.AdListener;
import tiny.lib.ads.AdProvider;
import tiny.lib.misc.layout.LayoutParamsBuilder;

public class StartAppAdProvider implements AdProvider {

    /**
     * Makes initSdkIfNeeded run the SDK init only once per instance.
     */
    private boolean sdkInitialized = false;
    /**
     * Starts true. supportsBanner, supportsRichMedia and supportsMR all report it.
     */
    private boolean adsEnabled = true;
    private String appId;
    /**
     * When non-null, init uses the overload that takes it; otherwise the overload with only appId
     * is called.
     */
    private String developerId;
    private boolean interstitialEnabled;
    private StartAppAd startAppAd;
    /**
     * Null means no consent has been sent yet, so the first setPersonalizedAdsConsent call always
     * reaches the SDK.
     */
    private Boolean consentGiven = null;
    /**
     * Passed to SDK init, makes ensureAd start a load at once, lets onResume create the ad, and is
     * what supportsNative reports.
     */
    private boolean preloadAds;

    /**
     * Each setter returns this for chaining. Values set after the SDK is initialized do not change
     * that init.
     */
    public StartAppAdProvider setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public StartAppAdProvider setPreloadAds(boolean preloadAds) {
        this.preloadAds = preloadAds;
        return this;
    }

    public StartAppAdProvider setInterstitialEnabled(boolean enabled) {
        this.interstitialEnabled = enabled;
        return this;
    }

    @Override
    public void loadBanner(AdContainer container, AdInjector.BannerType bannerType, String keyForShare) {
        // Initializes the SDK before the Banner is built. Each call adds another banner to the
        // container; clicks are not reported.
        initSdk(container.getActivity());
        final Banner banner = new Banner(container.getContext());
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                container.onAdLoaded(StartAppAdProvider.this);
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                container.onAdFailed(StartAppAdProvider.this);

            }

            @Override
            public void onClick(View view) {
            }
        });
        // The banner sits at the bottom of the container, centred horizontally.
        container.addView(banner, LayoutParamsBuilder.create()
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .build());
    }

    @Override
    public void setListener(AdListener listener) {
    }

    @Override
    public void loadInterstitial(Activity activity, AdConfig config, AdListener listener, String keyForShare) {
        // The load result goes to the caller's listener as onAdLoaded or onAdFailed, passing this
        // provider.
        ensureAd(activity).loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                listener.onAdLoaded(StartAppAdProvider.this);
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                listener.onAdFailed(StartAppAdProvider.this);
            }
        });
    }

    @Override
    public boolean showInterstitial(Activity activity, AdConfig config, AdListener listener, String keyForShare) {
        // Returns the SDK's showAd result. Hidden, clicked and not-displayed events go to the
        // listener; the displayed event is ignored.
        return ensureAd(activity).showAd(new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
                listener.onAdClosed();
            }

            @Override
            public void adDisplayed(Ad ad) {
            }

            @Override
            public void adClicked(Ad ad) {
                listener.onAdClicked();
            }

            @Override
            public void adNotDisplayed(Ad ad) {
                listener.onAdFailed(StartAppAdProvider.this);
            }
        });
    }

    @Override
    public boolean supportsInterstitial() {
        return interstitialEnabled;
    }

    @Override
    public boolean supportsBanner() {
        return adsEnabled;
    }

    @Override
    public boolean supportsRichMedia() {
        return adsEnabled;
    }

    @Override
    public boolean supportsMR() {
        return adsEnabled;
    }

    @Override
    public boolean supportsNative() {
        return preloadAds;
    }

    @Override
    public void setPersonalizedAdsConsent(Context context, boolean enabled) {
        // Only the first call or a changed value reaches the SDK, stamped with the current time.
        // For example, true, true, false sends two consent records.
        if (consentGiven == null || consentGiven != enabled) {
            consentGiven = enabled;
            if (!enabled) {
                StartAppSDK.setUserConsent(context, "EULA", System.currentTimeMillis(), false);
            } else {
                StartAppSDK.setUserConsent(context, "EULA", System.currentTimeMillis(), true);
            }
        }
    }

    /**
     * The container hooks do nothing; the StartApp banner view handles its own visibility.
     */
    @Override
    public void bindContainer(AdContainer container) {
    }

    @Override
    public void showInContainer(@NonNull AdContainer container) {
    }

    @Override
    public void hideInContainer(@NonNull AdContainer container) {
    }

    @Override
    public void onPause(Activity activity) {
        if (startAppAd != null) {
            startAppAd.onPause();
        }
    }

    @Override
    public void onResume(Activity activity) {
        // With preloadAds on and no ad yet, the ad is created here, its load started, and then it
        // is resumed, so it exists after the first resume.
        if (startAppAd != null) {
            startAppAd.onResume();
        } else if (preloadAds) {
            ensureAd(activity);
            startAppAd.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        if (startAppAd != null) {
            startAppAd.onSaveInstanceState(outState);
        }
    }

    /**
     * Saved state is restored only into an ad that already exists when onCreate runs.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (startAppAd != null) {
            startAppAd.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public boolean tryShow(Activity activity, String keyForShare) {
        // Forwards the back press and reports it as handled whenever an ad object exists, whether
        // or not an ad is loaded.
        if (startAppAd != null) {
            startAppAd.onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Public entry point to the run-once SDK init.
     */
    public void initSdk(Activity activity) {
        initSdkIfNeeded(activity);
    }

    private void initSdkIfNeeded(final Activity activity) {
        if (!sdkInitialized) {
            if (developerId != null) {
                StartAppSDK.init(activity, developerId, appId, preloadAds);
            } else {
                StartAppSDK.init(activity, appId, preloadAds);
            }
            StartAppAd.disableSplash();
            sdkInitialized = true;
        }
    }

    /**
     * Initializes the SDK first, then creates the ad at most once, bound to the activity of the
     * first call. With preloadAds on, it starts loading right away.
     */
    private StartAppAd ensureAd(Activity activity) {
        initSdk(activity);
        if ((interstitialEnabled || preloadAds) && startAppAd == null) {
            startAppAd = new StartAppAd(activity);
            if (preloadAds) {
                startAppAd.loadAd();
            }
        }
        return startAppAd;
    }
}
