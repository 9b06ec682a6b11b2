package fennevio.apps.switchme.ipc;

import b.e.b.j;
import b.e.b.k;
import b.j.g;

final class ProcessNameMatcher extends k implements b.e.a.b_2 {
    final String processName;

    @Override
    public Object a(Object o) {
        return matches((String) o);
    }

    /**
     * processName is the name given to waitForExit, and each mapped name segment is compared
     * against it.
     */
    public final boolean matches(String str) {
        j.b(str, "it");
        return g.a(str, processName, true);
    }

    ProcessNameMatcher(String str) {
        super(1);
        this.processName = str;
    }
}
