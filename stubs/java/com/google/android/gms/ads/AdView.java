// Stand-in for the AdMob SDK (stubs/): AdView, a coloured placeholder that loads locally.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3b, 0x78, 0xe7));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Nothing is fetched; the placeholder takes the request's text and reports loaded. */
    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setText(request.label());
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** The placeholder never refreshes, so there is nothing to restart. */
    public void resume() {
    }

    /** Likewise nothing runs between loads. */
    public void pause() {
    }
}
