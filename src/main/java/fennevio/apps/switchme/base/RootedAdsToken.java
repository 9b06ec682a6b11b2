package fennevio.apps.switchme.base;

import tiny.lib.ads.AdInjector;

/**
 * Carries the AdInjector type argument for the lookup in RootedAdsFactory.
 */
public final class RootedAdsToken extends c.a.a.a.a_2<AdInjector> {
    RootedAdsToken() {}
}
