package fennevio.apps.switchme.base;

import de.greenrobot.event.EventBus;

/**
 * Carries the EventBus type argument for the lookup in EventBusFactory.
 */
public final class EventBusToken extends c.a.a.a.a_2<EventBus> {
    EventBusToken() {}
}
