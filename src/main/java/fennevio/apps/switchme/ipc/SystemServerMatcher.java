package fennevio.apps.switchme.ipc;

import b.e.b.j;
import b.e.b.k;
import b.j.g;

final class SystemServerMatcher extends k implements b.e.a.b_2 {
    public static final SystemServerMatcher instance = new SystemServerMatcher();

    @Override
    public Object a(Object o) {
        return isSystemServer((String) o);
    }

    /**
     * Receives the name segment from SystemServerNames, not the full entry, and decides whether
     * the pid counts.
     */
    public final boolean isSystemServer(String str) {
        j.b(str, "it");
        return g.a(str, "system_server", true);
    }
    SystemServerMatcher() {
        super(1);
    }
}
