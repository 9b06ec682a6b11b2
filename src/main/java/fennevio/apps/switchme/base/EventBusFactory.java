/*
 * Lazy initialiser that looks up the shared EventBus in the ServiceLocator by the type captured in
 * EventBusToken; BaseActivity uses INSTANCE for its bus property.
 */
package fennevio.apps.switchme.base;

import kotlin.jvm.internal.Lambda;

public final class EventBusFactory extends Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

    public static final EventBusFactory INSTANCE = new EventBusFactory();

    @Override
    public final Object invoke() {
        return common.app.locator.ServiceLocator.getInstance().get(new EventBusToken().getType());
    }

    public EventBusFactory() {
        super(0);
    }
}
