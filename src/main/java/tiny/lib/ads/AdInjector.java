/*
 * Places banner ads into an activity's view tree and manages interstitial and exit ads across the
 * ad providers listed in an AdConfig. Banners pass from the showBanner* methods to
 * showBannerInViewWithPlacement, which wraps the content in a tagged vertical LinearLayout, and
 * then to placeBanner, which reuses or creates the tagged AdContainer and picks a provider.
 * Interstitials are first loaded through loadInterstitialAt, whose success adds the provider to
 * cachedProviders. Later showInterstitialOfType takes one provider out of that cache and shows it.
 * setAdConfig must be called before the other instance methods, since they read adConfig without a
 * null check.
 */
package tiny.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import tiny.lib.log.Logger;
import tiny.lib.misc.layout.LayoutParamsBuilder;
import tiny.lib.misc.util.EventTracker;

public class AdInjector {
    /**
     * Identity object used as the view tag of the AdContainer; findViewWithTag compares tags with
     * equals, which for a plain Object matches only this same instance.
     */
    @Nullable
    static final Object bannerTag = new Object();
    /**
     * Tag marking the vertical LinearLayout that wraps the content, so later calls find and reuse
     * it instead of wrapping the content again.
     */
    @Nullable
    static final Object bannerLayoutTag = new Object();

    private AdConfig adConfig;
    /**
     * elapsedRealtime of the last interstitial shown. It starts at 0, so the first show passes the
     * throttle once the device has been up longer than timeoutMs.
     */
    private long lastInterstitialTime;
    /**
     * Separate throttle timestamp for exit ads, compared against the same adConfig.timeoutMs.
     */
    private long lastExitAdTime;
    /**
     * Null until the first setPersonalizedAdsConsent call, which is why that first call always
     * reaches the providers.
     */
    private Boolean personalizedAdsConsent = null;
    /**
     * Providers whose interstitial finished loading and has not yet been taken for showing; filled
     * by loadInterstitialAt and drained by showInterstitialOfType. Being a HashSet, its iteration
     * order is not defined.
     */
    private final Set<AdProvider> cachedProviders = new HashSet<>();
    /**
     * Each newly created AdContainer is recorded here together with its activity, through weak
     * references.
     */
    private final Set<WeakPair<AdContainer>> listeners = new HashSet<>();

    /**
     * Selects which provider list adConfig.getProviders returns, and is stored on the container.
     */
    public enum BannerType {
        Banner,
        MR,
        RichMedia
    }

    /**
     * Returns the shared instance created lazily by InstanceHolder; create instead makes an
     * independent instance that needs its own setAdConfig.
     */
    @NonNull
    public static AdInjector getInstance() {
        return InstanceHolder.instance;
    }

    @NonNull
    public static AdInjector create() {
        return new AdInjector();
    }

    /**
     * Top maps to insertion index 0 and Bottom to -1, which addView treats as appending after the
     * content.
     */
    public enum BannerPosition {
        Bottom, Top
    }

    /**
     * Uses the activity's content view with no provider constraint, so the container picks its ad
     * through showNextAd.
     */
    @Nullable
    public AdContainer showBanner(@NonNull final Activity activity, final BannerPosition bannerPosition) {
        return showBannerOnContent(activity, bannerPosition, null, null, BannerType.Banner);
    }

    /**
     * A missing id gives a null root, which showBannerInView turns into a null result.
     */
    @Nullable
    public AdContainer showBannerInId(@NonNull final Activity activity, final int id, final BannerPosition bannerPosition, @Nullable final Class<? extends AdProvider> requiredAdProviderClass, @Nullable final Class<? extends AdProvider> preferredAdProviderClass, @NonNull final BannerType bannerType) {
        final View rootView = activity.findViewById(id);
        return showBannerInView(activity, rootView, bannerPosition, requiredAdProviderClass, preferredAdProviderClass, bannerType);
    }

    @Nullable
    public AdContainer showBannerInView(@NonNull final Activity activity, @Nullable final View rootView, final BannerPosition bannerPosition, final Class<? extends AdProvider> requiredAdProviderClass, final Class<? extends AdProvider> preferredAdProviderClass, final BannerType bannerType) {
        return showBannerInViewWithPlacement(activity, rootView, bannerPosition, requiredAdProviderClass, preferredAdProviderClass, bannerType, null);

    }

    /**
     * Does only the wrapping step of showBannerInViewWithPlacement without placing a banner, so
     * the layout can exist before any banner is requested. Only the first child of the content
     * view is moved, and a second call finds the tagged layout and does nothing.
     */
    public void ensureBannerLayout(@NonNull final Activity activity) {
        final View rootView = activity.findViewById(android.R.id.content);
        LinearLayout layout = null;
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Banner) && rootView != null && rootView instanceof ViewGroup) {
            final ViewGroup rootV = (ViewGroup) rootView;
            layout = (LinearLayout) rootV.findViewWithTag(bannerLayoutTag);

            if (layout == null) {

                final View rootChild = rootV.getChildAt(0);

                if (rootChild != null) {
                    // Wrap the existing content in a vertical layout so a banner can be stacked beside it
                    rootV.removeView(rootChild);

                    layout = new LinearLayout(activity);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    layout.setTag(bannerLayoutTag);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // Weight 1 gives the original content all height left over after the
                    // wrap_content banner, so the banner keeps its own height.
                    layout.addView(rootChild, LayoutParamsBuilder.create().weight(1.0f).build());

                    rootV.addView(layout);
                }

            }
        }
    }

    /**
     * Returns null when banners are filtered out or the root is not a ViewGroup.
     */
    @Nullable
    public AdContainer showBannerInViewWithPlacement(@NonNull final Activity activity, @Nullable final View rootView, final BannerPosition bannerPosition, final Class<? extends AdProvider> requiredAdProviderClass, final Class<? extends AdProvider> preferredAdProviderClass, final BannerType bannerType, @Nullable final String placement) {
        ViewGroup.LayoutParams params;
        LinearLayout layout = null;
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Banner) && rootView != null && rootView instanceof ViewGroup) {
            final ViewGroup rootV = (ViewGroup) rootView;
            // findViewWithTag also matches the root itself and any descendant, so a layout from an
            // earlier call anywhere in the tree is reused.
            layout = (LinearLayout) rootV.findViewWithTag(bannerLayoutTag);

            if (layout == null) {

                final View rootChild = rootV.getChildAt(0);

                // If the root has no child, layout stays null; placeBanner then fails inside its
                // try block and returns null after logging.
                if (rootChild != null) {
                    rootV.removeView(rootChild);

                    layout = new LinearLayout(activity);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    layout.setTag(bannerLayoutTag);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(rootChild, LayoutParamsBuilder.create().weight(1.0f).build());

                    rootV.addView(layout);
                }

            }

            // Full width, and only as tall as the ad itself.
            params = LayoutParamsBuilder.withSize(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).build();
            return placeBanner(activity, layout, bannerPosition == BannerPosition.Top ? 0 : -1, params, requiredAdProviderClass, preferredAdProviderClass, bannerType, placement);
        }
        return null;
    }

    @Nullable
    public AdContainer showBannerOnContent(@NonNull final Activity activity, final BannerPosition bannerPosition, final Class<? extends AdProvider> requiredAdProviderClass, final Class<? extends AdProvider> preferredAdProviderClass, final BannerType bannerType) {
        return showBannerInId(activity, android.R.id.content, bannerPosition, requiredAdProviderClass, preferredAdProviderClass, bannerType);
    }

    /**
     * Resolves the providers, then reuses or creates the container and starts an ad; any exception
     * is logged and turns into a null result.
     */
    @Nullable
    public AdContainer placeBanner(final Activity activity, @NonNull final ViewGroup container, int index, @NonNull ViewGroup.LayoutParams params, @Nullable final Class<? extends AdProvider> requiredAdProviderClass, @Nullable final Class<? extends AdProvider> preferredAdProviderClass, @NonNull final BannerType bannerType, @Nullable final String placementId) {
        try {
            AdContainer adContainer;
            final AdProvider requiredAdProvider;
            final AdProvider preferredAdProvider;

            // A required provider missing from the banner type's list aborts the whole placement,
            // while a missing preferred one only logs.
            if (requiredAdProviderClass != null) {
                requiredAdProvider = adConfig.findProvider(adConfig.getProviders(bannerType), requiredAdProviderClass);

                if (requiredAdProvider == null) {
                    Logger.warn("AdInjector", "Can't  find required provider for %s", requiredAdProviderClass.getName());
                    return null;
                }
            } else {
                requiredAdProvider = null;
            }

            if (preferredAdProviderClass != null) {
                preferredAdProvider = adConfig.findProvider(adConfig.getProviders(bannerType), preferredAdProviderClass);

                if (preferredAdProvider == null) {
                    Logger.warn("AdInjector", "Can't  find preferred provider for %s", preferredAdProviderClass.getName());
                }
            } else {
                preferredAdProvider = null;
            }

            // The first tagged container found under the layout is reused rather than adding a
            // second one.
            adContainer = findContainer(container);
            Logger.debug("AdInjector", "Found container: %s", adContainer);

            if (adContainer == null) {
                adContainer = new AdContainer(container.getContext(), activity, adConfig);
                adContainer.setTag(bannerTag);
                adContainer.setBannerType(bannerType);
                adContainer.setPlacementId(placementId);
                container.addView(adContainer, index, params);
                // Only new containers are registered; a reused one was registered when it was
                // created.
                listeners.add(new WeakPair<>(activity, adContainer));
            } else {
                adContainer.setBannerType(bannerType);
                adContainer.setPlacementId(placementId);
                // The existing container is detached and re-added so it moves to the requested
                // index with the new params, and it stays hidden while it moves.
                adContainer.setVisibility(View.GONE);
                container.removeView(adContainer);
                container.addView(adContainer, index, params);
                adContainer.setVisibility(View.VISIBLE);
            }

            // Precedence is a required provider, then the preferred one, then the container's own
            // rotation.
            if (requiredAdProvider != null) {
                adContainer.showRequiredAdProvider(requiredAdProvider);
            } else if (preferredAdProviderClass != null) {
                adContainer.showAdProvider(preferredAdProvider);
            } else {
                adContainer.showNextAd();
            }
            return adContainer;

        } catch (Exception ex) {
            Logger.error("AdInjector", ex);

        }
        return null;
    }

    /**
     * Forwards the choice to every provider in allProviders only when it differs from the stored
     * value or no value is stored yet. A provider that throws is logged and the loop goes on with
     * the rest. Synchronized so two concurrent callers can't both see the old value.
     */
    public synchronized void setPersonalizedAdsConsent(final Context context, final boolean personalizedAdsConsent) {
        if (this.personalizedAdsConsent == null || this.personalizedAdsConsent != personalizedAdsConsent) {
            this.personalizedAdsConsent = personalizedAdsConsent;

            for (final AdProvider provider : adConfig.allProviders) {
                try {
                    provider.setPersonalizedAdsConsent(context, personalizedAdsConsent);
                } catch (Exception ex) {
                    Logger.error("setPersonalizedAddConsent()", ex);
                }
            }
        }
    }

    /**
     * Scans interstitialProviders from index onward and returns the first that supports
     * interstitials. Example: for [A no, B yes, C yes], index 0 gives B, index 2 gives C, and
     * index 3 or any index past the end gives null.
     */
    @Nullable
    private AdProvider findReadyProvider(int index) {
        final int N = adConfig.interstitialProviders.size();

        for (int i = index; i < N; ++i) {
            final AdProvider adProvider = adConfig.interstitialProviders.get(i);

            if (adProvider.supportsInterstitial()) {
                return adProvider;
            }
        }

        return null;
    }

    /**
     * Returns true when a load was started or a cached ad was reported, which does not mean the ad
     * has loaded yet. Returns false when the format is off, no provider fits, or a call throws. A
     * missing required class gives false, while a missing preferred class falls back to the scan
     * from index.
     */
    private boolean loadInterstitialAt(final Activity activity, final int index, @Nullable final AdCallback adCallback, @Nullable final Class<? extends AdProvider> requiredAdProviderClass, @Nullable final Class<? extends AdProvider> preferredAdProviderClass, @Nullable final String placement) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            try {
                final AdProvider provider;
                if (requiredAdProviderClass != null) {
                    provider = adConfig.findProvider(adConfig.interstitialProviders, requiredAdProviderClass);

                    if (provider == null) {
                        Logger.warn("AdInjector", "Can't find required provider of type %s", requiredAdProviderClass.getName());
                        return false;
                    }
                } else if (preferredAdProviderClass != null) {
                    final AdProvider providerTmp = adConfig.findProvider(adConfig.interstitialProviders, preferredAdProviderClass);

                    if (providerTmp == null) {
                        provider = findReadyProvider(index);
                    } else {
                        provider = providerTmp;
                    }
                } else {
                    provider = findReadyProvider(index);
                }

                if (provider == null) {
                    return false;
                } else {
                    // An already cached provider is not loaded again; the caller is told at once
                    // that an ad is ready.
                    if (cachedProviders.contains(provider)) {
                        if (adCallback != null) adCallback.onAdLoaded();
                    } else {

                        provider.loadInterstitial(activity, adConfig, new AdListener() {
                            @Override
                            public void onAdLoaded(AdProvider adProvider) {
                                Logger.debug("AdInjector", "Cached ad for %s", adProvider);
                                // Adding to the cache is what makes this ad available to
                                // showInterstitialOfType.
                                cachedProviders.add(adProvider);

                                if (adCallback != null) {
                                    adCallback.onAdLoaded();
                                }
                            }

                            @Override
                            public void onAdFailed(AdProvider adProvider) {
                                adProvider.setListener(this);
                                // Only fall through to the next provider when no specific one was requested
                                if (requiredAdProviderClass != null || preferredAdProviderClass != null) {
                                    return;
                                }
                                // Each failure moves the scan start forward by one, until
                                // findReadyProvider returns null and the chain stops.
                                loadInterstitialAt(activity, index + 1, adCallback, requiredAdProviderClass, preferredAdProviderClass, placement);
                            }

                            @Override
                            public void onAdClosed() {
                                provider.setListener(this);

                                if (adCallback != null) {
                                    adCallback.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                if (adCallback != null) {
                                    adCallback.onAdClicked();
                                }
                            }
                        }, placement);
                    }

                    return true;
                }
            } catch (Exception ex) {
                Logger.error("AdInjector", ex);
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Starts the chain at index 0 with no class constraint and no placement.
     */
    public void loadInterstitial(final Activity activity, final AdCallback adCallback) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            loadInterstitialAt(activity, 0, adCallback, null, null, null);
        }
    }

    public void loadInterstitialWithPlacement(final Activity activity, final AdCallback adCallback, @Nullable final String placement) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            loadInterstitialAt(activity, 0, adCallback, null, null, placement);
        }
    }

    /**
     * Shows any cached interstitial; throttling and reloading work as in showInterstitialOfType.
     */
    public boolean showInterstitial(final Activity activity, @Nullable final AdCallback adCallback) {
        return showInterstitialOfType(activity, adCallback, null, null, null);
    }

    /**
     * Returns the provider's show result, or false when nothing was shown. It never loads on
     * demand: with an empty cache it returns false without starting a load.
     */
    public boolean showInterstitialOfType(final Activity activity, @Nullable final AdCallback adCallback, @Nullable final Class<? extends AdProvider> requiredAdProviderClass, @Nullable final Class<? extends AdProvider> preferredAdProviderClass, @Nullable final String placement) {
        try {
            AdProvider adProvider = null;

            // Classes are compared by equals on getClass, so a subclass of the requested class
            // does not match. A required class with no cached match returns false without loading
            // one.
            if (requiredAdProviderClass != null) {
                for (AdProvider cached : cachedProviders) {
                    if (cached.getClass().equals(requiredAdProviderClass)) {
                        adProvider = cached;
                        break;
                    }
                }

                if (adProvider == null) {
                    Logger.warn("AdInjector", "Can't find required provider of type %s", requiredAdProviderClass.getName());
                    return false;
                }
            } else if (preferredAdProviderClass != null) {
                for (AdProvider cached : cachedProviders) {
                    if (cached.getClass().equals(preferredAdProviderClass)) {
                        adProvider = cached;
                        break;
                    }
                }
            }

            // When a preferred class has no match, or no class is given, an arbitrary cached
            // provider is taken.
            if (adProvider == null) {
                if (!cachedProviders.isEmpty()) {
                    adProvider = cachedProviders.iterator().next();
                }
            }

            if (adProvider != null) {
                // The picked ad is used up by the show, or loaded again below, so it leaves the
                // cache whichever way it was picked.
                cachedProviders.remove(adProvider);
                if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial) && adProvider != null) {
                    final long tt = SystemClock.elapsedRealtime();
                    // Example: with timeoutMs 30000, a last show at 100000 and now at 120000, the
                    // gap is 20000, which is not above the limit, so the show is skipped and a
                    // reload starts instead.
                    if (tt - lastInterstitialTime > adConfig.timeoutMs) {
                        lastInterstitialTime = SystemClock.elapsedRealtime();
                        // The show's own return value becomes the result, and no reload is queued
                        // on this path.
                        return adProvider.showInterstitial(activity, adConfig, new AdListener() {
                            @Override
                            public void onAdLoaded(AdProvider adProvider) {
                                if (adCallback != null) {
                                    adCallback.onAdLoaded();
                                }
                            }

                            @Override
                            public void onAdFailed(AdProvider adProvider) {

                            }

                            @Override
                            public void onAdClosed() {
                                if (adCallback != null) {
                                    adCallback.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                if (adCallback != null) {
                                    adCallback.onAdClicked();
                                }
                            }
                        }, placement);
                    }
                }

                // Reached when throttled or when interstitials are filtered out. This reload keeps
                // the placement but drops any class constraint, so any provider from index 0 may
                // load, and false is returned.
                loadInterstitialWithPlacement(activity, adCallback, placement);
            }

            return false;

        } catch (Exception ex) {
            Logger.error("AdInjector", ex);
            return false;
        }
    }

    /**
     * The holder class is initialised on first access to instance, and the JVM runs class
     * initialisation once, so the instance is created lazily and only once, even when the first
     * callers run concurrently.
     */
    private static class InstanceHolder {
        @NonNull
        static AdInjector instance = AdInjector.create();
    }

    /**
     * Returns the first view tagged bannerTag in container or its descendants, or null when there
     * is none or the tagged view is not an AdContainer.
     */
    @Nullable
    private AdContainer findContainer(@NonNull final ViewGroup container) {
        final View view = container.findViewWithTag(bannerTag);

        if (view instanceof AdContainer) {
            return (AdContainer) view;
        } else {
            return null;
        }
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * Both variants send the same tracking event; the static one needs no instance.
     */
    public void notifyReEnable() {
        EventTracker.send("ADS_RE_ENABLE_EVENT");
    }

    public static void notifyReEnableStatic() {
        EventTracker.send("ADS_RE_ENABLE_EVENT");
    }

    /**
     * The four lifecycle forwarders call every provider in allProviders, but only while
     * interstitials are enabled. Unlike setPersonalizedAdsConsent, an exception from one provider
     * stops the loop and reaches the caller.
     */
    public void onActivityResumed(final Activity activity) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            for (final AdProvider adProvider : adConfig.allProviders) {
                adProvider.onResume(activity);
            }
        }
    }

    public void onActivityPaused(final Activity activity) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            for (final AdProvider adProvider : adConfig.allProviders) {
                adProvider.onPause(activity);
            }
        }
    }

    /**
     * Restored state is delivered through the providers' onCreate.
     */
    public void onActivityRestoreInstanceState(final Activity activity, final Bundle savedInstanceState) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            for (final AdProvider adProvider : adConfig.allProviders) {
                adProvider.onCreate(activity, savedInstanceState);
            }
        }
    }

    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            for (final AdProvider adProvider : adConfig.allProviders) {
                adProvider.onSaveInstanceState(activity, outState);
            }
        }
    }

    /**
     * Exit ad with no placement id.
     */
    public void showDefaultExitAd(Activity activity) {
        showExitAd(activity, null);
    }

    /**
     * Tries the native providers in list order and stops at the first whose tryShow returns true.
     * The timestamp is set before trying, so a call in which no provider shows still blocks the
     * next one for timeoutMs.
     */
    public void showExitAd(Activity activity, String placementId) {
        if (adConfig.filter.isEnabled(AdConfig.AdFormat.Interstitial)) {
            final long tt = SystemClock.elapsedRealtime();
            if (tt - lastExitAdTime > adConfig.timeoutMs) {
                lastExitAdTime = SystemClock.elapsedRealtime();
                for (final AdProvider adProvider : adConfig.nativeProviders) {
                    if (adProvider.tryShow(activity, placementId)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Holds weak references so the listeners set does not keep a finished activity or its
     * container in memory; either get may return null once the object is collected.
     */
    public static class WeakPair<T> {
        public final WeakReference<Activity> activityRef;
        public final WeakReference<T> valueRef;

        public WeakPair(final Activity activity, final T value) {
            this(new WeakReference<>(activity), new WeakReference<>(value));
        }

        public WeakPair(final WeakReference<Activity> activityRef, final WeakReference<T> valueRef) {
            this.activityRef = activityRef;
            this.valueRef = valueRef;
        }
    }
}
