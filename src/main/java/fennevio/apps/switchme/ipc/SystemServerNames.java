package fennevio.apps.switchme.ipc;

import b.e.b.j;
import b.e.b.k;

import java.util.Map;

// Maps a pid entry to the last "/"-separated segment of its process name.
final class SystemServerNames extends k implements b.e.a.b_2 {
    public static final SystemServerNames instance = new SystemServerNames();

    @Override
    public Object a(Object o) {
        return toName((Map.Entry) o);
    }

    public final String toName(Map.Entry<Integer, String> entry) {
        j.b(entry, "it");
        String value = entry.getValue();
        j.a(value, "it.value");
        // For example, "a/b/system_server" becomes "system_server", and a name without "/" comes
        // back unchanged.
        return b.a.j.f(new b.j.f("/").a((CharSequence) value, 0));
    }
    SystemServerNames() {
        super(1);
    }
}
