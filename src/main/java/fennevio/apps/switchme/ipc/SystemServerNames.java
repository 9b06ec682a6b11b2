/*
 * Singleton mapping function that ProcessUtils.isFrameworkRunning applies to each entry from
 * RootUtils.findPids("system_server"), before SystemServerMatcher filters the names.
 */
package fennevio.apps.switchme.ipc;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

import java.util.Map;

// Maps a pid entry to the last "/"-separated segment of its process name.
final class SystemServerNames extends Lambda implements Function1 {
    public static final SystemServerNames instance = new SystemServerNames();

    @Override
    public Object invoke(Object o) {
        return toName((Map.Entry) o);
    }

    public final String toName(Map.Entry<Integer, String> entry) {
        Intrinsics.checkNotNullParameter(entry, "it");
        String value = entry.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "it.value");
        // Only the name is used, not the pid. "/a/b/system_server" yields "system_server", and a
        // value with no "/" is returned unchanged.
        return CollectionsKt.last(new Regex("/").split((CharSequence) value, 0));
    }
    SystemServerNames() {
        super(1);
    }
}
