package fennevio.apps.switchme.base;

import b.e.b.k;

public final class NonRootedAdsFactory extends k implements b.e.a.a_2<Object> {

    final Object mode;

    /**
     * NonRootedActivity casts this result to AdInjector, so the lookup must yield one.
     */
    @Override
    public final Object a() {
        return c.a.a.a_2.a().a(new NonRootedAdsToken().a(), this.mode);
    }

    public NonRootedAdsFactory(Object mode) {
        super(0);
        this.mode = mode;
    }
}
