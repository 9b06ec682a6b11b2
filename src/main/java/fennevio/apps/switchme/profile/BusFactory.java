package fennevio.apps.switchme.profile;

import de.greenrobot.event.EventBus;

/**
 * Factory given to ProfileIconCache's busLazy; it produces the EventBus returned by getBus().
 */
public final class BusFactory extends b.e.b.k implements b.e.a.a_2 {
    public static final BusFactory INSTANCE = new BusFactory();

    public BusFactory() {
        super(0);
    }

    @Override
    public final Object a() {
        return c.a.a.a_2.a().a(((c.a.a.a.h) (c.a.a.a.a_2) new c.a.a.a.a_2<EventBus>() {}).a());
    }
}
