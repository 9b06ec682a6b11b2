// Stand-in for the AdMob SDK (stubs/): AdSize.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, 50 dp high on a phone. */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
