package tiny.lib.ext;

import android.content.Context;
import android.content.Intent;

import tiny.lib.misc.util.IntentFactory;

public final class IntentsKt {
    // bit 0 of the mask leaves the action unset
    public static Intent createActionIntent$default(Class receiver, String action, int mask, Object unused) {
        return createActionIntent(receiver, (mask & 1) != 0 ? null : action);
    }

    /**
     * The action is set on the intent from IntentFactory.create. Through the default variant with
     * bit 0 set, it is null.
     */
    public static final <T extends Context> Intent createActionIntent(Class<T> receiver, String action) {
        return IntentFactory.create(receiver).setAction(action);
    }
}
