/*
 * Static getters and setters over one lazily loaded SharedPreferences named PREFS_NAME. Keys are
 * either literal strings or resource strings resolved on each call, and a missing key yields the
 * default passed to the read. The unlock state comes from Billing rather than from the
 * preferences. Several getters are aliases that read another setting.
 */
package fennevio.apps.switchme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billing.Billing;

import common.app.locator.ServiceLocator;
import de.greenrobot.event.EventBus;
import tiny.lib.misc.App;

/**
 * The app's settings, kept in the "switchme" preferences that the settings screens write
 * (keyed by their cfg_* strings).
 */
public final class AppSettings {
    public static final String PREFS_NAME = "switchme";
    public static final String SKU_PRO = "pro";

    private static final AppSettings INSTANCE = new AppSettings();

    /**
     * Stays null until the first read or write, which loads it through reloadSettings.
     */
    private SharedPreferences prefs;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void reloadSettings() {
        prefs = App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences prefs() {
        if (INSTANCE.prefs == null) {
            INSTANCE.reloadSettings();
        }
        return INSTANCE.prefs;
    }

    private static String key(int resId) {
        // Resolved from the resource on every call, so these reads use the same key string that
        // the settings screens write under.
        return App.getContext().getString(resId);
    }

    private static boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void set(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right afterwards already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean isRootRequested() {
        return get("root_requested", false);
    }

    public static void setRootRequested(boolean value) {
        set("root_requested", value);
    }

    public static boolean isUnlocked() {
        // Not cached: each call asks Billing about the pro SKU.
        return Billing.isPurchased(App.getContext(), SKU_PRO);
    }

    /**
     * Starts the purchase of the pro features; its end is posted as a PurchaseStateChangeEvent.
     */
    public static void purchase2(Activity activity) {
        Billing.purchase(activity, SKU_PRO, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                // Posted for a failed purchase too, with unlocked false. This needs the EventBus
                // that App.onCreate registered.
                ServiceLocator.getInstance().get(EventBus.class).post(new PurchaseStateChangeEvent(purchased));
            }
        });
    }

    public static boolean isSwitchImmediately() {
        return get(key(R.string.cfg_switch_immediately), false);
    }

    public static boolean isNotificationEnabled() {
        return get(key(R.string.cfg_notification), true);
    }

    public static void setNotificationEnabled(boolean value) {
        set(key(R.string.cfg_notification), value);
    }

    public static boolean isLockEnabled() {
        return get(key(R.string.cfg_lock_enabled), false);
    }

    /**
     * Writes the same key that isLockEnabled and isLockOnScreenOff read.
     */
    public static void setAlwaysLock(boolean value) {
        set(key(R.string.cfg_lock_enabled), value);
    }

    public static boolean isLockOnBoot() {
        return get("lock_on_boot", true);
    }

    public static void setLockOnBoot(boolean value) {
        set("lock_on_boot", value);
    }

    public static void setLogoutNow(boolean value) {
        set("logout_now", value);
    }

    public static long getAutoLogOffIntervalMillis() {
        // Stored as a long and 0 when unset; isLogoutOnScreenOff treats 0 as off.
        return prefs().getLong(key(R.string.cfg_auto_log_off_interval), 0L);
    }

    /** The screen-off lock waits this long; 0 locks at once. */
    public static long getLockDelay() {
        // Shares its value with the auto log-off interval, so a stored 90000 gives 90000 here too.
        return getAutoLogOffIntervalMillis();
    }

    public static boolean isLockOnScreenOff() {
        return isLockEnabled();
    }

    public static boolean isLogoutOnScreenOff() {
        // Any nonzero stored value counts as on.
        return getAutoLogOffIntervalMillis() != 0;
    }

    public static boolean isShowBeforeKg() {
        return get("show_before_keyguard", false);
    }

    public static boolean isKeyguardDisabled() {
        return get("keyguard_disabled", false);
    }

    public static boolean isDimStatusBar() {
        return get("dim_status_bar", false);
    }

    /** What the profile notification opens: "open_app" or "log_out". */
    public static String getOpenAppAction() {
        // Falls back to "open_app" when nothing is stored.
        return prefs().getString("open_app_action", "open_app");
    }
}
