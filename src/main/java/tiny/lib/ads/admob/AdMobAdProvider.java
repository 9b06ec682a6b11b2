package tiny.lib.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.h;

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
 * e in the container.
 */
public class AdMobAdProvider implements AdProvider {

    public enum AdType {
        Banner,
        Interstitial,
        All,
    }

    private final AdType adType;
    private h interstitial;
    private final List<String> testDeviceIds = new ArrayList<>();
    private String adUnitId;
    /**
     * This is static, so a consent change made through any instance applies to the requests built
     * by every instance.
     */
    private static boolean personalizedAds = true;

    public AdMobAdProvider(final AdType adType,
                           final String adUnitId) {
        this.adUnitId = adUnitId;
        this.adType = adType;
    }

    public AdMobAdProvider(final String adUnitId) {
        this(AdType.All, adUnitId);
    }

    @Override
    public void setListener(final AdListener listener) {
    }

    @Override
    public void setPersonalizedAdsConsent(final Context context, boolean enabled) {
        personalizedAds = enabled;
    }

    @Override
    public void loadInterstitial(final Activity activity, final AdConfig config, @NonNull final AdListener listener,
                        final String keyForShare) {
        // When interstitial.a() is true, the listener gets onAdLoaded at once and no new request
        // is sent.
        if (interstitial != null && interstitial.a()) {
            listener.onAdLoaded(this);
            return;
        }
        // The object is created once per provider with adUnitId. Later loads reuse it.
        if (interstitial == null) {
            final h interstitial = new h
                    (activity);
            interstitial.a(adUnitId);
            this.interstitial = interstitial;
        }
        // A new listener is set on every call, so callbacks reach only the most recent caller's
        // listener.
        interstitial.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a(final int i) {
                super.a(i);
                listener.onAdFailed(AdMobAdProvider.this);
            }

            @Override
            public void b() {
                super.b();
                listener.onAdClicked();
            }

            @Override
            public void c() {
                super.c();
                listener.onAdClosed();
            }

            @Override
            public void a() {
                super.a();
                listener.onAdLoaded(AdMobAdProvider.this);
            }
        });
        interstitial.a(buildAdRequest());
    }

    @Override
    public boolean showInterstitial(final Activity activity, final AdConfig config, @NonNull final AdListener listener,
                           final String keyForShare) {
        if (interstitial != null && interstitial.a()) {
            // This replaces the listener set by loadInterstitial before interstitial.b() runs, so callbacks
            // from here go to this call's listener.
            interstitial.a(new com.google.android.gms.ads.a_2() {
                @Override
                public void a(final int i) {
                    super.a(i);
                    listener.onAdFailed(AdMobAdProvider.this);
                }

                @Override
                public void b() {
                    super.b();
                    listener.onAdClicked();
                }

                @Override
                public void c() {
                    super.c();
                    listener.onAdClosed();
                }
            });
            interstitial.b();
            return true;
        } else {
            // When interstitial is null or interstitial.a() is false, the listener gets onAdFailed
            // and false is returned.
            listener.onAdFailed(this);
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // isReady and isLoading depend only on adType, never on any load state.
        return adType == AdType.All || adType == AdType.Interstitial;
    }

    @Override
    public boolean isLoading() {
        return adType == AdType.All || adType == AdType.Banner;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    private c_2 buildAdRequest() {
        final c_2.a_2 builder = new c_2.a_2();
        // registers a fixed test device
        builder.b("B3EEABB8EE11C2BE770B684D95219ECB");
        // Ids from testDeviceIds are added after the fixed one, in list order.
        for (int i = 0, count = testDeviceIds.size(); i < count; i++) {
            builder.b(testDeviceIds.get(i));
        }
        // With consent off, extras carrying npa set to "1" are attached for AdMobAdapter. With
        // consent on, no extras are added.
        if (!personalizedAds) {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.a(AdMobAdapter.class, extras);
        }
        return builder.a();
    }

    @Override
    public void bindContainer(@NonNull AdContainer container) {
        final View view = container.getCurrentAdView();
        if (view instanceof e) {
            ((e) view).b();
        }
    }

    @Override
    public void loadBanner(@NonNull AdContainer container, AdInjector.BannerType bannerType, String keyForShare) {
        final View view = container.getCurrentAdView();
        // An existing view of type e only gets a(). No new view or request is made for it.
        if (view instanceof e) {
            ((e) view).a();
        } else {  // No generic banner view can be found
            final e adView = new e(container.getContext());
            container.addView(adView, LayoutParamsBuilder.withSize(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT)
                    .build());

            adView.setAdListener(new com.google.android.gms.ads.a_2() {
                @Override
                public void a(final int i) {
                    super.a(i);
                    // The integer error code is passed on as its decimal string, for example 3
                    // becomes "3".
                    container.onProviderError(AdMobAdProvider.this, Integer.toString(i));
                }

                @Override
                public void a() {
                    super.a();
                    container.onAdLoaded(AdMobAdProvider.this);
                }
            });

            // Size, unit id and listener are all set before a(buildAdRequest()) is called on the
            // new view.
            adView.setAdSize(d_2.g);
            adView.setAdUnitId(adUnitId);
            adView.a(buildAdRequest());
        }
    }

    @Override
    public void showInContainer(@NonNull AdContainer container) {
        final View view = container.getCurrentAdView();
        if (view instanceof e) {
            ((e) view).a();
        }
    }

    @Override
    public void hideInContainer(@NonNull AdContainer container) {
        final View view = container.getCurrentAdView();
        if (view instanceof e) {
            ((e) view).b();
        }
    }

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

    @Override
    public boolean tryShow(Activity activity, String keyForShare) {
        return false;
    }

}
