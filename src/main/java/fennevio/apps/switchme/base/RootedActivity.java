/*
 * BaseActivity variant whose ad injector comes from the ServiceLocator, with RootMode.Rooted
 * passed as the lookup argument.
 */
package fennevio.apps.switchme.base;

import kotlin.Lazy;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.LazyKt;
import fennevio.apps.switchme.RootMode;
import tiny.lib.ads.AdInjector;

public abstract class RootedActivity extends BaseActivity
{
    static final kotlin.reflect.KProperty[] delegates = {(kotlin.reflect.KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RootedActivity.class), "ads", "getAds()Ltiny/lib/ads/AdInjector;"))};

    /**
     * Resolved on the first getAdInjector call and cached for the activity's lifetime;
     * BaseActivity.onCreate makes that first call.
     */
    private final Lazy adsLazy = LazyKt.lazy(new RootedAdsFactory (RootMode.Rooted));

    @Override
    protected AdInjector getAdInjector()
    {
        return (AdInjector) adsLazy.getValue();
    }
}
