/*
 * Predicate that ProcessUtils.isFrameworkRunning applies to names from ZygoteNames, to count
 * processes named zygote.
 */
package fennevio.apps.switchme.ipc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class ZygoteMatcher extends Lambda implements Function1 {
    public static final ZygoteMatcher instance = new ZygoteMatcher();

    @Override
    public Object invoke(Object o) {
        return isZygote((String) o);
    }

    public final boolean isZygote(String str) {
        Intrinsics.checkNotNullParameter(str, "it");
        // The whole name must match and case is ignored: "Zygote" passes, while "zygote64" is not
        // counted.
        return StringsKt.equals(str, "zygote", true);
    }
    ZygoteMatcher() {
        super(1);
    }
}
