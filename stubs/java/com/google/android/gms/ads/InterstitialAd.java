// Stand-in for the AdMob SDK (stubs/): InterstitialAd; loads locally, shows a placeholder dialog.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The unit id is stored but never read here, while the SDK requests ads for it.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    /** Nothing is fetched; the ad is ready on the next main-thread turn. */
    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load here always succeeds, so onAdFailedToLoad is never called, unlike the
                // SDK, where a load can fail.
                loaded = request;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** A placeholder dialog; the ad is used up, and closing the dialog closes the ad. */
    public void show() {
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
                    adListener.onAdClosed();
                }
            }
        });
        dialog.show();
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
