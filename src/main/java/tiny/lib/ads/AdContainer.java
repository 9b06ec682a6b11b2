/*
 * Hosts banner ads in a frame, taking them from the providers that AdConfig lists for the current
 * banner type and moving to the next provider when a load fails. Each show method checks the
 * config's filter, then loadProvider asks the chosen provider to load into this container. The
 * provider reports back through the AdListener callbacks, which forward to an optional
 * AdStateListener and call scheduleRetry. runningProvider tracks what is loaded and providerIndex
 * the rotation position; a non-null pendingProvider pins one provider and turns rotation off. init
 * must run, through the three-argument constructor or setInjector, and setBannerType must be
 * called before any ad is shown.
 */
package tiny.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ActivityHelper;
import tiny.lib.misc.util.EventTracker;

/**
 * Container that hosts ads.
 * It acts as a container for ad provider's advertisement views.
 * It also tries to cycle between ad providers if it detects
 * ad error.
 */
public class AdContainer extends FrameLayout implements AdListener {
    /**
     * Lets a host observe outcomes. Every callback receives this container and the provider
     * involved.
     */
    public interface AdStateListener {
        public void onAdLoaded(AdContainer container, AdProvider adProvider);

        public void onProviderError(AdContainer container, AdProvider adProvider, String error);

        public void onAdFailed(AdContainer container, AdProvider adProvider);
    }

    private boolean paused;
    /**
     * Index into the provider list for bannerType. It is reset to 0 on wrap-around and when ads
     * are removed.
     */
    private int providerIndex;
    /**
     * Delay before the retry that follows a full failed cycle. It starts at 60000 ms, grows by
     * 1000 ms each time such a retry is posted, and only init resets it.
     */
    private long retryDelay;
    private AdConfig config;
    @Nullable
    private Activity activity;
    private AdStateListener adListener;
    /**
     * Set only by showRequiredAdProvider. While it is non-null, getNextAdProvider and
     * advanceProvider always return it and scheduleRetry does nothing.
     */
    private AdProvider pendingProvider;
    private String placementId;
    private boolean showOnAttach;
    @Nullable
    private AdProvider runningProvider;
    private Configuration lastConfig;
    private AdInjector.BannerType bannerType;

    /**
     * Posted only when a full cycle has failed. It loads the provider at providerIndex, which the
     * wrap-around has reset to 0.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loadProvider(getNextAdProvider(), false);
        }
    };
    /**
     * A re-enable event restarts the display: the pinned provider is shown again if one is set,
     * otherwise the rotation continues.
     */
    private final EventTracker.Listener reEnableListener = new EventTracker.Listener() {
        @Override
        public void onEvent(String event, Object... params) {
            if ("ADS_RE_ENABLE_EVENT".equals(event)) {
                if (pendingProvider != null) {
                    showRequiredAdProvider(pendingProvider);
                }
                else {
                    showNextAd();
                }
            }
        }
    };

    public AdContainer(@NonNull Context context) {
        super(context);
    }

    public AdContainer(@NonNull Context context, Activity activity, AdConfig config) {
        super(context);
        init(activity, config, false);
    }

    /**
     * A null activity is replaced by the current one from ActivityHelper. lastConfig keeps a copy
     * of the current configuration so onConfigurationChanged can tell what changed.
     */
    private void init(@Nullable Activity activity, AdConfig config, boolean showOnAttach) {
        if (activity == null) {
            activity = ActivityHelper.getCurrentActivity();
        }
        setTag(AdInjector.bannerTag);
        this.activity = activity;
        this.config = config;
        this.retryDelay = 60000;
        Resources r = getResources();
        if (r != null) {
            lastConfig = new Configuration(r.getConfiguration());
        }
        this.showOnAttach = showOnAttach;
    }

    public void setInjector(AdInjector injector) {
        // Re-initializes from the injector's config, with the activity resolved again through
        // ActivityHelper.
        init(null, injector.getAdConfig(), paused);
    }

    public void setAdListener(AdStateListener listener) {
        adListener = listener;
    }

    /**
     * Pins adProvider so that retries and re-enable events return to it instead of rotating. A
     * missing activity or config is only logged, and any exception during the attempt is logged
     * and not rethrown. When the filter disables banners, the container is hidden instead.
     */
    public void showRequiredAdProvider(AdProvider adProvider) {
        pendingProvider = adProvider;
        try {
            if (activity == null) {
                Logger.error("AdContainer", "No activity found!");
            }
            if (config == null) {
                Logger.error("AdContainer", "No configuration found!");
            }
            EventTracker.register(reEnableListener, true, "ADS_RE_ENABLE_EVENT");
            if (getConfig().filter.isEnabled(AdConfig.AdFormat.Banner))
                loadProvider(adProvider, false);
            else
                hideAds();
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "showAds()", e);
        }
    }

    /**
     * Show ads from {@link AdProvider} supplied.
     *
     * @param adProvider AdProvider instance.
     */
    public void showAdProvider(AdProvider adProvider) {
        // Unlike showRequiredAdProvider, this clears any pin, so later failures rotate through the
        // configured list.
        this.pendingProvider = null;
        try {
            if (activity == null) {
                Logger.error("AdContainer", "No activity found!");
            }
            if (config == null) {
                Logger.error("AdContainer", "No configuration found!");
            }
            EventTracker.register(reEnableListener, true, "ADS_RE_ENABLE_EVENT");
            if (getConfig().filter.isEnabled(AdConfig.AdFormat.Banner))
                loadProvider(adProvider, false);
            else
                hideAds();
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "showAds()", e);
        }
    }

    /**
     * Show next ads from {@link AdProvider} that is available
     */
    public void showNextAd() {
        this.pendingProvider = null;
        try {
            if (activity == null) {
                Logger.error("AdContainer", "No activity found!");
            }
            if (config == null) {
                Logger.error("AdContainer", "No configuration found!");
            }
            EventTracker.register(reEnableListener, true, "ADS_RE_ENABLE_EVENT");
            if (getConfig().filter.isEnabled(AdConfig.AdFormat.Banner))
                loadProvider(getNextAdProvider(), false);
            else
                hideAds();
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "showAds()", e);
        }
    }

    /**
     * A null provider is ignored. Without force, a request for the provider that is already
     * running only shows it again via showInContainer. Otherwise the old views are removed and the
     * new provider loads into this container, reporting back through the AdListener callbacks.
     */
    private void loadProvider(@Nullable AdProvider newProvider, boolean force) {
        if (newProvider == null)
            return;
        AdProvider provider = getRunningAdProvider();
        if (!force && newProvider == provider) {
            provider.showInContainer(this);
            return;
        }
        Logger.debug("AdContainer", "Creating %s...", newProvider);
        removeCurrentAdView();
        // removeCurrentAdView leaves the frame GONE, so it is made visible again before the new
        // banner arrives.
        setVisibility(VISIBLE);
        runningProvider = newProvider;
        newProvider.loadBanner(this, bannerType, placementId);
    }


    @Override
    protected void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastConfig != null) {
            // updateFrom copies the new values into lastConfig and returns a bit mask of the
            // fields that changed, so each change is seen only once.
            int delta = lastConfig.updateFrom(newConfig);
            // An orientation or screen layout change forces a reload of the same provider, because
            // force skips the show-again shortcut. With nothing running, loadProvider returns at
            // once.
            if ((delta & ActivityInfo.CONFIG_ORIENTATION) != 0) {
                loadProvider(getRunningAdProvider(), true);
            }
            else if ((delta & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
                loadProvider(getRunningAdProvider(), true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (showOnAttach) {
            if (pendingProvider != null) {
                showRequiredAdProvider(pendingProvider);
            }
            else {
                showNextAd();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Unregistering stops re-enable events, and removing the pending retry stops its
            // load, from reaching a detached container.
            // runningProvider is kept, so a later unforced load of it only calls showInContainer.
            EventTracker.unregister(reEnableListener);
            removeCallbacks(retryRunnable);
            AdProvider current = getRunningAdProvider();
            if (current != null) {
                current.hideInContainer(this);
            }
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "onDetachedFromWindow()", e);
        }
    }

    private void removeCurrentAdView() {
        try {
            AdProvider current = getRunningAdProvider();
            if (current != null) {
                // The outgoing provider is hidden before its views are removed.
                // Exceptions are logged, so removal and hiding still run.
                current.hideInContainer(this);
            }
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "removeCurrentAdView()", e);
        }
        removeAllViews();
        setVisibility(GONE);
    }

    public void hideAds() {
        removeAds(false);
    }

    public void removeAds(boolean force) {
        try {
            // Without force, nothing is removed while the filter still enables banners, so hideAds
            // takes effect only once banners are disabled.
            if (force || !getConfig().filter.isEnabled(AdConfig.AdFormat.Banner)) {
                removeCurrentAdView();
                providerIndex = 0;
            }
        }
        catch (Exception e) {
            Logger.exception("AdContainer", "removeAds()", e);
        }
    }

    @Nullable
    private AdProvider getRunningAdProvider() {
        return runningProvider;
    }

    @NonNull
    private AdProvider getNextAdProvider() {
        if (pendingProvider == null)
            return getConfig().getProviders(bannerType).get(providerIndex);
        return pendingProvider;
    }

    @Nullable
    private AdProvider advanceProvider() {
        if (pendingProvider == null) {
            List<AdProvider> providers = getConfig().getProviders(bannerType);
            // Example with three providers: index 1 moves to 2 and returns the third provider;
            // index 2 moves to 3, wraps to 0 and returns null to mark a full cycle.
            ++providerIndex;
            if (providerIndex >= providers.size()) {
                providerIndex = 0;
                return null;
            }
            return providers.get(providerIndex);
        }
        return pendingProvider;
    }

    public AdConfig getConfig() {
        return config;
    }

    @Nullable
    public View getCurrentAdView() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        }
        return null;
    }

    protected void scheduleRetry() {
        // Rotation needs more than one provider and no pin; otherwise failures are only reported.
        // Example with three providers: provider 0 fails and provider 1 loads at once, then
        // provider 2 loads. When provider 2 fails, the index wraps and provider 0 is retried after
        // 60000 ms; the next wrap waits 61000 ms.
        if (getConfig().getProviders(bannerType).size() > 1 && pendingProvider == null) {
            AdProvider provider = advanceProvider();
            if (provider == null) {
                postDelayed(retryRunnable, retryDelay);
                retryDelay += 1000;
            }
            else {
                loadProvider(provider, false);
            }
        }
    }

    @Nullable
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdFailed(AdProvider provider) {
        // Here the retry is scheduled before the listener is told, while onProviderError tells the
        // listener first. In both cases a failure moves the rotation on.
        scheduleRetry();
        if (adListener != null)
            adListener.onAdFailed(this, provider);
    }

    @Override
    public void onAdLoaded(AdProvider provider) {
        if (adListener != null)
            adListener.onAdLoaded(this, provider);
    }

    public void onProviderError(AdProvider provider, String error) {
        Logger.warning("AdContainer", "error: %s", error);
        if (adListener != null)
            adListener.onProviderError(this, provider, error);
        scheduleRetry();
    }

    /**
     * Selects which provider list the rotation walks through. Changing it does not reset
     * providerIndex.
     */
    public void setBannerType(AdInjector.BannerType bannerType) {
        this.bannerType = bannerType;
    }

    public AdInjector.BannerType getBannerType() {
        return bannerType;
    }

    /**
     * Passed unchanged to each provider's loadBanner.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
