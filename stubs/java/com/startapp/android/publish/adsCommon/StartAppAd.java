// Stand-in for the StartApp SDK (stubs/): StartAppAd, an interstitial that loads locally and shows a placeholder dialog.
package com.startapp.android.publish.adsCommon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    private final Context context;
    private boolean loaded;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /** The stand-in shows no splash ad, so there is none to turn off. */
    public static void disableSplash() {
    }

    public void loadAd() {
        loadAd(null);
    }

    /** Nothing is fetched; the ad is ready on the next main-thread turn. */
    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    /** Shows a loaded ad in a placeholder dialog and uses it up; closing the dialog hides the ad. */
    public boolean showAd(final AdDisplayListener listener) {
        if (!loaded) {
            if (listener != null) {
                listener.adNotDisplayed(this);
            }
            return false;
        }
        loaded = false;
        final TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0xe7, 0x6e, 0x3b));
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.adHidden(StartAppAd.this);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.adDisplayed(this);
        }
        return true;
    }

    /** The exit ad: a back press shows the loaded ad. */
    public void onBackPressed() {
        showAd(null);
    }

    /** Nothing runs in the background between loads, so pause and resume have nothing to stop or restart. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("startapp_ad_loaded", loaded);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loaded = savedInstanceState.getBoolean("startapp_ad_loaded", loaded);
        }
    }
}
