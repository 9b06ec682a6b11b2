/*
 * Tests the app's settings screen and lock settings screen by clicking their preferences through
 * the fragment's ListView and pressing buttons on the dialog shown last. Each test starts from a
 * fresh device with an Owner profile whose root-side props have fast switching on, so `settings()`
 * can wait until the screen has loaded those props. Changes are checked in three places:
 * AppSettings, the root props or profile state, and the service start that a change or leaving a
 * screen sends. `lastServiceAction` drains the queued service starts, so a test calls it once
 * before acting to throw away earlier starts. Static state that the tests change, such as the
 * Billing purchase flag and the consent status, is set or reset inside the tests.
 */
package fennevio.apps.switchme.fragment;

import static fennevio.apps.switchme.StartApp.nextStarted;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billing.Billing;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.LockSettingsActivity;
import fennevio.apps.switchme.activity.SettingsActivity;
import fennevio.apps.switchme.base.BaseActivity;
import fennevio.apps.switchme.base.NumberPicker;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileManagerTest;
import fennevio.apps.switchme.profile.ProfileProps;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings and lock settings screens, clicked through their preference lists; fast switching
 * and wipe go to the root process (stubs/bin) on the device tree in ANDROID_DATA.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
    /**
     * The action that both screens send to the service after a stored change and on leaving the
     * screen.
     */
    private static final String CONFIG_CHANGED = "ProfileManager.CONFIG_CHANGED";

    private final ProfileManager pm = ProfileManager.getInstance();

    @Before
    public void adminWithFastSwitching() throws IOException {
        new ProfileManagerTest().freshDevice();
        // AppSettings is a singleton, so it reloads after the fresh device to drop values left
        // over from an earlier test.
        AppSettings.getInstance().reloadSettings();
        // Consent starts as PERSONALIZED, so the reset test can see it move to UNKNOWN and then to
        // the answer chosen in the dialog.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        pm.createFirstProfile("Owner").blockingFirst();
        ProfileProps props = pm.getProps().blockingFirst();
        props.fastSwitch = true;
        // The settings screen shows fast switching checked only after it has read these props
        // back, and `settings()` waits on exactly that.
        assertTrue(pm.flushProps(props).blockingFirst());
    }

    /** Opens the settings screen once it shows the root side's props. */
    private static PreferencesFragment settings() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferencesFragment f = (PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preferences);
        // Waits until the checkbox reflects the props saved in setup and the loading dialog is
        // gone. Until then, clicks could land on a screen that has not finished loading.
        waitFor(() -> f.fastSwitchPref.isChecked() && f.progressDialog == null);
        return f;
    }

    private static ActivityController<LockSettingsActivity> lockSettings() {
        return Robolectric.buildActivity(LockSettingsActivity.class).setup();
    }

    private static LockPreferencesFragment lockFragment(ActivityController<LockSettingsActivity> c) {
        return (LockPreferencesFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.lock_preferences);
    }

    private static void click(tiny.lib.misc.app.ExPreferenceFragment f, Preference preference) {
        // The main looper is idled first so the list adapter already holds the current preferences
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) f.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the Preference object by identity. A preference that is hidden or was
            // removed from the screen is not in the adapter and fails with its key.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not shown: " + preference.getKey());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last service start, after the 200 ms a change waits for its value to be stored. */
    private static String lastServiceAction() {
        // Moving the clock forward 200 ms lets the delayed store-and-notify step run before the
        // queue of started services is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent last = null;
        // Empties the shadow's queue of started services and keeps only the last one. It returns
        // null if nothing was started since the previous drain.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = i;
        }
        return last == null ? null : last.getAction();
    }

    @Test
    public void fastSwitchingIsReadFromAndSavedToTheRootProps() throws Exception {
        PreferencesFragment f = settings();
        click(f, f.fastSwitchPref);
        // The click unchecks the preference, and the new value has to reach the root props, which
        // are polled until fastSwitch reads false.
        waitFor(() -> !pm.getProps().blockingFirst().fastSwitch);
        assertFalse(f.fastSwitchPref.isChecked());
    }

    @Test
    public void notificationIsStoredAndLeavingTellsTheService() throws Exception {
        // Built through the controller rather than `settings()` so the test can pause and stop the
        // activity afterwards.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferencesFragment f = (PreferencesFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.preferences);
        waitFor(() -> f.fastSwitchPref.isChecked() && f.progressDialog == null);
        // Drains any starts sent while the screen was opening, so the assertion below sees only
        // the start caused by the click.
        lastServiceAction();
        click(f, f.notifyPref);
        assertFalse(AppSettings.isNotificationEnabled());
        assertEquals(CONFIG_CHANGED, lastServiceAction());

        // Leaving the screen sends the config change again, even though nothing was changed after
        // the last drain.
        c.pause().stop();
        assertEquals(CONFIG_CHANGED, lastServiceAction());
    }

    @Test
    public void switchImmediatelyStaysOffWhileUnpaid() throws Exception {
        PreferencesFragment f = settings();
        click(f, f.switchInstant);
        // Without the pro purchase, ticking "switch immediately" opens the pro features dialog
        // instead of storing the setting.
        assertEquals(f.getString(R.string.title_pro_features),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming that dialog still leaves the preference unticked and the setting off.
        assertFalse(f.switchInstant.isChecked());
        assertFalse(AppSettings.isSwitchImmediately());

        // The purchase flag is static billing state, so the `finally` block clears it again and
        // later tests start unpaid.
        Billing.setPurchased(AppSettings.SKU_PRO, true);
        try {
            click(f, f.switchInstant);
            assertTrue(AppSettings.isSwitchImmediately());
        } finally {
            Billing.setPurchased(AppSettings.SKU_PRO, false);
        }
    }

    @Test
    public void linksOpenLockSettingsAndTheTranslationPage() throws Exception {
        PreferencesFragment f = settings();
        click(f, f.lockScreenPref);
        assertEquals(LockSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(f, f.crowdInPref);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The translation link opens as a plain ACTION_VIEW intent on a fixed web page.
        assertEquals("https://crowdin.com/project/switchme", view.getDataString());
    }

    @Test
    public void resetConsentAsksAgain() throws Exception {
        PreferencesFragment f = settings();
        ConsentInformation info = ConsentInformation.getInstance(f.getActivity());
        click(f, f.resetConsentPref);
        // Clicking the preference resets consent to UNKNOWN straight away, before the dialog
        // asking for it again is answered.
        assertEquals(ConsentStatus.UNKNOWN, info.getConsentStatus());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button stands for non-personalized ads. The choice is stored both in
        // ConsentInformation and in BaseActivity's copy.
        assertEquals(ConsentStatus.NON_PERSONALIZED, info.getConsentStatus());
        assertEquals(ConsentStatus.NON_PERSONALIZED, BaseActivity.getConsentStatus());
    }

    @Test
    public void adminWipesAllProfiles() throws Exception {
        // Both lock flags are set beforehand so the test can see the wipe clear them.
        AppSettings.setAlwaysLock(true);
        AppSettings.setLockOnBoot(true);
        PreferencesFragment f = settings();
        // The wipe entry is taken by its position, index 1, in the advanced category, so
        // reordering that category changes what this test clicks.
        click(f, f.advancedCat.getPreference(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppSettings.isLockEnabled());
        assertFalse(AppSettings.isLockOnBoot());
        // The wipe runs asynchronously; its completion toast is the signal, after which the
        // manager must report that nothing is installed.
        waitFor(() -> f.getString(R.string.msg_data_wiped).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pm.isInstalled().blockingFirst());
    }

    @Test
    public void lockEnabledTurnsNotificationOnAndAsksForOverlay() {
        // The notification is switched off first, so the test can see that enabling the lock turns
        // it back on.
        AppSettings.setNotificationEnabled(false);
        LockPreferencesFragment f = lockFragment(lockSettings());
        lastServiceAction();
        click(f, f.lockEnabledPref);
        assertTrue(AppSettings.isLockEnabled());
        assertTrue(AppSettings.isNotificationEnabled());
        assertEquals(CONFIG_CHANGED, lastServiceAction());
        // After enabling the lock, a dialog asks for the overlay permission. Its positive button
        // opens the system screen that manages that permission.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
    }

    @Test
    public void autoLogOffIntervalIsStoredWithItsSummary() {
        LockPreferencesFragment f = lockFragment(lockSettings());
        // No interval is stored after a fresh device, so the summary starts in its disabled form.
        assertEquals(f.getString(R.string.summary_auto_log_off_disabled), f.autoLogOffIntervalPref.getSummary());
        click(f, f.autoLogOffIntervalPref);
        List<NumberPicker> pickers = new ArrayList<>();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pickers);
        // One step on the first picker plus 30 on the second must be stored as 90 minutes, or 90 ×
        // 60000 = 5400000 ms. So the first picker counts hours and the second minutes.
        pickers.get(0).increment();
        pickers.get(1).setCurrent(30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(90 * 60000L, AppSettings.getAutoLogOffIntervalMillis());
        assertEquals(f.getString(R.string.summary_auto_log_off_enabled), f.autoLogOffIntervalPref.getSummary());
    }

    private static void find(View view, List<NumberPicker> pickers) {
        // Depth-first, in child order, so pickers come back in layout order. A NumberPicker's own
        // children are not searched.
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    @Test
    public void keyguardLinkAndLeavingTellTheService() {
        ActivityController<LockSettingsActivity> c = lockSettings();
        LockPreferencesFragment f = lockFragment(c);
        click(f, f.kgSettingsPref);
        Intent security = nextStarted();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, security.getAction());
        // Compared with `assertEquals`, so NO_HISTORY must be the only flag on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, security.getFlags());
        lastServiceAction();
        c.pause().stop();
        assertEquals(CONFIG_CHANGED, lastServiceAction());
    }
}
