/*
 * Tests a process name, ignoring case, against the name fixed at construction.
 * ProcessUtils.waitForExit uses it after ProcessNames has cut each pid entry down to its last path
 * segment.
 */
package fennevio.apps.switchme.ipc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class ProcessNameMatcher extends Lambda implements Function1 {
    final String processName;

    @Override
    public Object invoke(Object o) {
        return matches((String) o);
    }

    public final boolean matches(String str) {
        Intrinsics.checkNotNullParameter(str, "it");
        // The whole name must match: for the name zygote, "Zygote" passes but "zygote64" does not.
        return StringsKt.equals(str, processName, true);
    }

    ProcessNameMatcher(String str) {
        super(1);
        this.processName = str;
    }
}
