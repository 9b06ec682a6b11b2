/*
 * Predicate that ProcessUtils.isFrameworkRunning applies to names from SystemServerNames, so it
 * counts only processes whose last path segment is system_server.
 */
package fennevio.apps.switchme.ipc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class SystemServerMatcher extends Lambda implements Function1 {
    public static final SystemServerMatcher instance = new SystemServerMatcher();

    @Override
    public Object invoke(Object o) {
        return isSystemServer((String) o);
    }

    public final boolean isSystemServer(String str) {
        Intrinsics.checkNotNullParameter(str, "it");
        // Case is ignored but the whole name must match: "SYSTEM_SERVER" passes, while
        // "system_server2" does not.
        return StringsKt.equals(str, "system_server", true);
    }
    SystemServerMatcher() {
        super(1);
    }
}
