package tiny.lib.misc.util;

import android.content.Intent;

public final class IntentUtils {
    private IntentUtils() {
    }

    public static Intent getIntent(Class<?> cls) {
        return IntentFactory.create(cls);
    }
}
