/*
 * Subclass that fixes the EventBus type argument so that ServiceLocator lookups can read it.
 */
package fennevio.apps.switchme.base;

import de.greenrobot.event.EventBus;

public final class EventBusToken extends common.app.locator.ServiceLocator.TypeToken<EventBus> {
    EventBusToken() {}
}
