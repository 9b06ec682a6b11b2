/*
 * Builds explicit intents bound to the context from App, and wraps a BroadcastReceiver that passes
 * its callbacks to a listener. Receiver.register builds a filter from the given actions, registers
 * a new receiver on the context and returns it so the caller can unregister it later. create,
 * createIntent and forClass give the same result.
 */
package tiny.lib.misc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tiny.lib.misc.App;

/**
 * Explicit intents for the app's own components, and a broadcast receiver that hands intents to a listener.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    public static Intent create(Class<?> cls) {
        return new Intent(App.getContext(), cls);
    }

    public static Intent createIntent(Class<?> cls) {
        return create(cls);
    }

    public static Intent forClass(Class<?> cls) {
        return create(cls);
    }

    public static class Receiver extends BroadcastReceiver {
        public interface Listener {
            void onReceive(Receiver receiver, Context context, Intent intent);
        }

        private final Listener listener;

        /**
         * Private, so a Receiver is only made through register and is registered as it is created.
         */
        private Receiver(Listener listener) {
            this.listener = listener;
        }

        public static Receiver register(Context context, Listener listener, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            Receiver receiver = new Receiver(listener);
            context.registerReceiver(receiver, filter);
            return receiver;
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing this lets the listener unregister the receiver from within its own callback.
            listener.onReceive(this, context, intent);
        }
    }
}
