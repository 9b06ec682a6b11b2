/*
 * Routes named events to listeners. register records each listener under each event name, with a
 * flag that asks for main-thread delivery, and unregister drops the listener from every name. send
 * delivers to the listeners of one name. The shared map is guarded by the class lock. send copies
 * the entries under that lock and calls listeners outside it, so a listener may register or
 * unregister during a delivery without changing the round in progress.
 */
package tiny.lib.misc.util;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.misc.UiThread;

/**
 * App-wide named events: listeners register for event names, send delivers to each of them once.
 */
public final class EventTracker {
    public interface Listener {
        void onEvent(String event, Object... params);
    }

    // event name -> listener -> deliver on the main thread
    private static final Map<String, Map<Listener, Boolean>> listeners = new HashMap<>();

    private EventTracker() {
    }

    /**
     * Registering the same listener again for an event replaces its flag but keeps its first place
     * in delivery order, since LinkedHashMap keeps insertion order when a key is put again.
     */
    public static synchronized void register(Listener listener, boolean onUiThread, String... events) {
        for (String event : events) {
            Map<Listener, Boolean> forEvent = listeners.get(event);
            if (forEvent == null) {
                forEvent = new LinkedHashMap<>();
                listeners.put(event, forEvent);
            }
            forEvent.put(listener, onUiThread);
        }
    }

    public static synchronized void unregister(Listener listener) {
        for (Map<Listener, Boolean> forEvent : listeners.values()) {
            forEvent.remove(listener);
        }
    }

    public static void send(final String event, final Object... params) {
        List<Map.Entry<Listener, Boolean>> targets;
        synchronized (EventTracker.class) {
            Map<Listener, Boolean> forEvent = listeners.get(event);
            if (forEvent == null) {
                return;
            }
            // The copy lets listeners be called after the lock is released while other threads
            // change the map.
            targets = new ArrayList<>(forEvent.entrySet());
        }
        for (Map.Entry<Listener, Boolean> target : targets) {
            final Listener listener = target.getKey();
            // A flagged listener is posted through UiThread only when send runs off the main
            // thread; otherwise it is called directly, before send returns.
            if (target.getValue() && Looper.myLooper() != Looper.getMainLooper()) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(event, params);
                    }
                });
            } else {
                listener.onEvent(event, params);
            }
        }
    }
}
