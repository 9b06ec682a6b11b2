package fennevio.apps.switchme.base;

import b.d_2;
import b.e.b.q;
import b.e.b.r;
import b.e_2;
import fennevio.apps.switchme.RootMode;
import tiny.lib.ads.AdInjector;

public abstract class RootedActivity extends BaseActivity
{
    static final b.h.g[] delegates = {(b.h.g) r.a(new q(r.a(RootedActivity.class), "ads", "getAds()Ltiny/lib/ads/AdInjector;"))};

    /**
     * The injector is requested with RootMode.Rooted, and getAdInjector casts whatever the factory
     * returns.
     */
    private final d_2 adsLazy = e_2.a((b.e.a.a_2) new RootedAdsFactory (RootMode.Rooted));

    @Override
    protected AdInjector getAdInjector()
    {
        return (AdInjector) adsLazy.a();
    }
}
