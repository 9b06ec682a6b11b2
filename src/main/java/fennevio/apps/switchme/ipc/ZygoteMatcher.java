package fennevio.apps.switchme.ipc;

import b.e.b.j;
import b.e.b.k;
import b.j.g;

final class ZygoteMatcher extends k implements b.e.a.b_2 {
    public static final ZygoteMatcher instance = new ZygoteMatcher();

    @Override
    public Object a(Object o) {
        return isZygote((String) o);
    }

    /**
     * Receives the name segment from ZygoteNames, not the full entry, and decides whether the pid
     * counts.
     */
    public final boolean isZygote(String str) {
        j.b(str, "it");
        return g.a(str, "zygote", true);
    }
    ZygoteMatcher() {
        super(1);
    }
}
