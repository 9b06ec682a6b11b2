// Stand-in for the AdMob SDK (stubs/): InterstitialAd, under the name its callers use (h); loads locally, shows a placeholder dialog.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class h {
    private final Context context;
    private String adUnitId;
    private a_2 adListener;
    private c_2 loaded;

    public h(Context context) {
        this.context = context;
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** setAdListener */
    public void a(a_2 adListener) {
        this.adListener = adListener;
    }

    /** isLoaded */
    public boolean a() {
        return loaded != null;
    }

    /** loadAd: nothing is fetched; the ad is ready on the next main-thread turn. */
    public void a(final c_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = request;
                if (adListener != null) {
                    adListener.a();
                }
            }
        });
    }

    /** show: a placeholder dialog; the ad is used up, and closing the dialog closes the ad. */
    public void b() {
        if (loaded == null) {
            return;
        }
        final TextView view = new TextView(context);
        view.setText(loaded.label());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x3b, 0x78, 0xe7));
        loaded = null;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (adListener != null) {
                    adListener.c();
                }
            }
        });
        dialog.show();
        if (adListener != null) {
            adListener.b();
        }
    }
}
