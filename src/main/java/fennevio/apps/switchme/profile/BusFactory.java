/*
 * Supplies the EventBus registered in the ServiceLocator, looked up by its generic type token, as
 * a no-argument function that ProfileIconCache wraps in a lazy value.
 */
package fennevio.apps.switchme.profile;

import de.greenrobot.event.EventBus;

public final class BusFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final BusFactory INSTANCE = new BusFactory();

    public BusFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return common.app.locator.ServiceLocator.getInstance().get(new common.app.locator.ServiceLocator.TypeToken<EventBus>() {}.getType());
    }
}
