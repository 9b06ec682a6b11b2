package tiny.lib.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Advertisement configuration class.
 * It allows clients to build a configuration object
 * that is later used by {@code AdInjector}.
 */
public class AdConfig {

    public enum AdFormat {
        Banner("banner"),
        Interstitial("interstitial");

        public final String value;

        private AdFormat(String v) {
            value = v;
        }
    }

    public static interface AdTypeFilter {
        boolean isEnabled(AdFormat adFormat);
    }

    /**
     * Each list is filled at add time from the provider's state flags. A later state change does
     * not move a provider between lists.
     */
    final List<AdProvider> bannerProviders = new ArrayList<>();
    final List<AdProvider> interstitialProviders = new ArrayList<>();
    final List<AdProvider> richMediaProviders = new ArrayList<>();
    final List<AdProvider> mrProviders = new ArrayList<>();
    final List<AdProvider> nativeProviders = new ArrayList<>();
    final Set<AdProvider> allProviders = new LinkedHashSet<>();

    long timeoutMs;
    /**
     * 60000 ms is one minute.
     */
    long retryDelayMs = 60000;
    AdTypeFilter filter;

    /**
     * Add given list of {@code AdProvider} to configuration.
     * Note that {@code bannerProviders}, {@code interstitialProviders} etc
     * are autopopulated depending on characterisitcs of supplied {@code AdProvider}.
     *
     * @param provider
     *         The first instance of {@code AdProvider} to add.
     * @param providers
     *         A list of other {@code AdProvider} to add to the configuration.
     * @return The object itself (to enable call chaining)
     */
    @NonNull
    public AdConfig addProvider(@NonNull AdProvider provider, @Nullable AdProvider... providers) {
        // allProviders is a LinkedHashSet, so adding the same provider again does not duplicate it
        // there. The per-state lists below would hold it twice.
        allProviders.add(provider);
        // supportsBanner selects banner, supportsInterstitial interstitial, supportsRichMedia rich
        // media, supportsMR MR and supportsNative native. One provider can land in several lists.
        if (provider.supportsBanner())
            bannerProviders.add(provider);
        if (provider.supportsInterstitial())
            interstitialProviders.add(provider);
        if (provider.supportsRichMedia())
            richMediaProviders.add(provider);
        if (provider.supportsMR())
            mrProviders.add(provider);
        if (provider.supportsNative())
            nativeProviders.add(provider);
        // Extra providers are added one by one in argument order, each through this same method
        // with no varargs.
        if (providers != null) {
            for (AdProvider adProvider : providers) {
                addProvider(adProvider);
            }
        }
        return this;
    }

    // Returns the first provider in the list whose class is exactly the given one.
    @Nullable
    AdProvider findProvider(List<AdProvider> providers, Class<? extends AdProvider> clazz) {
        int providerCount = providers.size();
        for (int i = 0; i < providerCount; ++i) {
            AdProvider adProvider = providers.get(i);
            // Exact class equality, so an instance of a subclass of clazz does not match.
            if (adProvider.getClass().equals(clazz)) {
                return adProvider;
            }
        }
        return null;
    }

    /**
     * Set default timeout in ms.
     *
     * @param timeoutMs
     *         Timeout in ms to set.
     * @return Returns {@code this} to enable call chain.
     */
    @NonNull
    public AdConfig setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * Set ad filter used for banner ads.
     *
     * @param filter
     *         Filter instance to set.
     * @return Returns {@code this} to enable call chain.
     */
    @NonNull
    public AdConfig setFilter(AdTypeFilter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Get list of ad providers.
     *
     * @param bannerType
     *         Banner type to get providers of.
     * @return List of ad providers.
     */
    List<AdProvider> getProviders(AdInjector.BannerType bannerType) {
        // bannerType must be non-null, because a switch on a null enum throws
        // NullPointerException. Any type not listed falls to the banner list, so interstitial and
        // native lists are never returned here.
        switch (bannerType) {
            default:
            case Banner:
                return bannerProviders;
            case RichMedia:
                return richMediaProviders;
            case MR:
                return mrProviders;
        }
    }
}
