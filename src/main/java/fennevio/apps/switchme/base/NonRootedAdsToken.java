package fennevio.apps.switchme.base;

import tiny.lib.ads.AdInjector;

/**
 * Carries the AdInjector type argument for the lookup in NonRootedAdsFactory.
 */
public final class NonRootedAdsToken extends c.a.a.a.a_2<AdInjector> {
    NonRootedAdsToken() {}
}
