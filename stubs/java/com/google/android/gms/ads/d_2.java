// Stand-in for the AdMob SDK (stubs/): AdSize, under the name its callers use (d_2).
package com.google.android.gms.ads;

public final class d_2 {
    /** SMART_BANNER: full width, 50 dp high on a phone. */
    public static final d_2 g = new d_2(-1, 50);

    final int widthDp;
    final int heightDp;

    private d_2(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
