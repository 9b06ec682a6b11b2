// Stand-in for the app store's billing service (stubs/): nothing is ever bought here.
package com.android.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers unpaid for every product. A purchase flow ends at once as cancelled by the user.
 * Only a test's own call to {@link #setPurchased} may mark a product bought.
 */
public final class Billing {
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static final Set<String> purchased = new HashSet<>();

    private Billing() {
    }

    public static synchronized boolean isPurchased(Context context, String sku) {
        return purchased.contains(sku);
    }

    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, isPurchased(activity, sku));
    }

    /** For tests only. */
    public static synchronized void setPurchased(String sku, boolean value) {
        if (value) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }
}
