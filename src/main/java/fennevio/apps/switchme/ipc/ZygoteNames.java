/*
 * Singleton mapping function that ProcessUtils.isFrameworkRunning applies to each entry from
 * RootUtils.findPids("zygote"), feeding ZygoteMatcher.
 */
package fennevio.apps.switchme.ipc;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

import java.util.Map;

// Maps a pid entry to the last "/"-separated segment of its process name.
final class ZygoteNames extends Lambda implements Function1 {
    public static final ZygoteNames instance = new ZygoteNames();

    @Override
    public Object invoke(Object o) {
        return toName((Map.Entry) o);
    }

    public final String toName(Map.Entry<Integer, String> entry) {
        Intrinsics.checkNotNullParameter(entry, "it");
        String value = entry.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "it.value");
        // The pid key is unused. "/x/zygote" splits into "", "x", "zygote", and last returns
        // "zygote", so only the final segment is compared.
        return CollectionsKt.last(new Regex("/").split((CharSequence) value, 0));
    }
    ZygoteNames() {
        super(1);
    }
}
