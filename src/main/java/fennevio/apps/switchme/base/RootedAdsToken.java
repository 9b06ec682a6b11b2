/*
 * Subclass that fixes the AdInjector type argument for the rooted injector lookup.
 */
package fennevio.apps.switchme.base;

import tiny.lib.ads.AdInjector;

public final class RootedAdsToken extends common.app.locator.ServiceLocator.TypeToken<AdInjector> {
    RootedAdsToken() {}
}
