/*
 * Subclass that fixes the AdInjector type argument for the non-rooted injector lookup.
 */
package fennevio.apps.switchme.base;

import tiny.lib.ads.AdInjector;

public final class NonRootedAdsToken extends common.app.locator.ServiceLocator.TypeToken<AdInjector> {
    NonRootedAdsToken() {}
}
