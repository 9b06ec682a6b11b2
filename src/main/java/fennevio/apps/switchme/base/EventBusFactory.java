package fennevio.apps.switchme.base;

import b.e.b.k;

public final class EventBusFactory extends k implements b.e.a.a_2<Object> {

    public static final EventBusFactory INSTANCE = new EventBusFactory();

    /**
     * BaseActivity casts this result to EventBus, so the lookup must return one.
     */
    @Override
    public final Object a() {
        return c.a.a.a_2.a().a(new EventBusToken().a());
    }

    public EventBusFactory() {
        super(0);
    }
}
