// Stand-in for the AdMob SDK (stubs/): AdListener, under the name its callers use (a_2).
package com.google.android.gms.ads;

public abstract class a_2 {
    /** The ad has loaded. */
    public void a() {
    }

    /** The ad failed to load, with an error code. */
    public void a(int errorCode) {
    }

    /** The ad was opened (shown full screen). */
    public void b() {
    }

    /** The ad was closed. */
    public void c() {
    }
}
