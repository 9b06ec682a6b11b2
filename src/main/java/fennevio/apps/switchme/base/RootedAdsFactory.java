package fennevio.apps.switchme.base;

import b.e.b.k;

public final class RootedAdsFactory extends k implements b.e.a.a_2<Object> {

    final Object mode;

    /**
     * RootedActivity casts this result to AdInjector, so the lookup must yield one.
     */
    @Override
    public final Object a() {
        return c.a.a.a_2.a().a(new RootedAdsToken().a(), this.mode);
    }

    public RootedAdsFactory(Object mode) {
        super(0);
        this.mode = mode;
    }
}
