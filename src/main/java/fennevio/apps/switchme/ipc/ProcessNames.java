package fennevio.apps.switchme.ipc;

import b.e.b.j;
import b.e.b.k;

import java.util.Map;

// Maps a pid entry to the last "/"-separated segment of its process name.
final class ProcessNames extends k implements b.e.a.b_2 {
    public static final ProcessNames instance = new ProcessNames();

    @Override
    public Object a(Object o) {
        return toName((Map.Entry) o);
    }

    public final String toName(Map.Entry<Integer, String> entry) {
        j.b(entry, "it");
        String value = entry.getValue();
        j.a(value, "it.value");
        // For example, "a/b/name" becomes "name". waitForExit matches this segment against the
        // process it waits for.
        return b.a.j.f(new b.j.f("/").a((CharSequence) value, 0));
    }
    ProcessNames() {
        super(1);
    }
}
