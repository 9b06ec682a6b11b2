// Stand-in for the AdMob SDK (stubs/): AdView, under the name its callers use (e); a coloured placeholder that loads locally.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class e extends TextView {
    private a_2 adListener;
    private String adUnitId;

    public e(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3b, 0x78, 0xe7));
    }

    public void setAdListener(a_2 adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(d_2 adSize) {
        setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** loadAd: nothing is fetched; the placeholder takes the request's text and reports loaded. */
    public void a(final c_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setText(request.label());
                if (adListener != null) {
                    adListener.a();
                }
            }
        });
    }

    /** resume: the placeholder never refreshes, so there is nothing to restart. */
    public void a() {
    }

    /** pause: likewise nothing runs between loads. */
    public void b() {
    }
}
