/*
 * Tests the background service against a profile store that every test rebuilds with two profiles,
 * "Owner" (created first) and "Work", and with locking turned on after a 60 s interval. Each test
 * starts the service with one action intent, from a boot broadcast, a widget update or a plain
 * config change, and then checks what it leaves behind: the notification with id 4096, a
 * LockScreen start, a scheduled or cancelled alarm, or the keyguard state. `run` is the shared
 * start-and-check step, and tests that need other notification checks build the service
 * themselves. The add-shortcut tests drive AddShortcutActivity on its own and read back its result
 * intent.
 */
package fennevio.apps.switchme.components;

import static fennevio.apps.switchme.StartApp.awaitStarted;
import static fennevio.apps.switchme.StartApp.launch;
import static fennevio.apps.switchme.StartApp.nextStarted;
import static fennevio.apps.switchme.StartApp.settle;
import static fennevio.apps.switchme.StartApp.tap;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.AddShortcutActivity;
import fennevio.apps.switchme.activity.DetailsActivity;
import fennevio.apps.switchme.activity.LockScreen;
import fennevio.apps.switchme.activity.SwitchActivity;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileManagerTest;
import fennevio.apps.switchme.widgets.ProfileSwitchDialog;
import fennevio.apps.switchme.widgets.ProfileSwitchWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * SwitchMeService started by boot, the widget and settings changes, over the root process (stubs/bin) on the
 * device tree in ANDROID_DATA; the widget's switch dialog and the launcher's add-shortcut screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchMeServiceTest {
    /**
     * The Robolectric application; every service, broadcast and shared-preference call below goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Profile work;

    @Before
    public void twoProfiles() throws Exception {
        // Starts from the fresh device tree that ProfileManagerTest sets up. Owner is created
        // first, so it is the active profile that `run` expects to find in the notification text.
        new ProfileManagerTest().freshDevice();
        ProfileManager pm = ProfileManager.getInstance();
        pm.createFirstProfile("Owner").blockingFirst();
        work = pm.createProfile("Work", false, false, null).blockingFirst();
        // Grants the overlay permission through the shadow settings before any test starts the
        // service.
        ShadowSettings.setCanDrawOverlays(true);
        // Sixty seconds is the interval the screen-off test expects to see added to the alarm's
        // trigger time.
        lockAfter(60000);
    }

    private void lockAfter(long millis) {
        // `commit` writes synchronously, so the service reads both values as soon as it is
        // started. With `apply` the write could still be pending when the service starts.
        app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean(app.getString(R.string.cfg_lock_enabled), true)
                .putLong(app.getString(R.string.cfg_auto_log_off_interval), millis).commit();
    }

    /** Runs the service with the intent it was started with, and waits for the profile notification. */
    private void run(Intent started) throws Exception {
        // Flags 0 and start id 1. Only create and onStartCommand are driven; the service is never
        // bound.
        Robolectric.buildService(SwitchMeService.class, started).create().startCommand(0, 1);
        waitFor(() -> notifications.getActiveNotifications().length > 0);
        // Reads back the notification the service posted under id 4096. Its text names Owner
        // because Owner is the active profile after setup.
        Notification shown = shadowOf(notifications).getNotification(4096);
        assertEquals("Profile: Owner", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void bootStartsTheServiceWhichLocksAndNotifies() throws Exception {
        // The service start is queued through the broadcast receiver's handling, so `settle` has
        // to run before the started-service queue can hold it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ProfileManager.ACTION_PROCESS_ON_BOOT", started.getAction());
        run(started);
        // Locking was enabled in setup, so starting with the boot action also brings up the lock
        // screen.
        assertEquals(LockScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void widgetUpdateSetsTheViewsWhoseClickOpensTheSwitchDialog() throws Exception {
        // Creating a widget makes the provider update it, and that update is what queues the
        // WIDGET_UPDATE service start read on the next line.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ProfileSwitchWidgetProvider.class, R.layout.widget_layout);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ProfileManager.WIDGET_UPDATE", started.getAction());
        run(started);

        // The shadow widget manager keeps the RemoteViews it was last given. Clicking the inflated
        // app icon fires the click intent that the service set on that view.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.app_icon).performClick();
        settle();
        Intent dialog = nextStarted();
        assertEquals(ProfileSwitchDialog.class.getName(), dialog.getComponent().getClassName());
        tap(launch(dialog), "Work");
        Intent switching = awaitStarted();
        assertEquals(SwitchActivity.class.getName(), switching.getComponent().getClassName());
        // The switch activity gets the tapped profile as a Parcelable under "switchme_profile",
        // and it must equal the Work profile created in setup.
        assertEquals(work, switching.getParcelableExtra("switchme_profile"));
    }

    @Test
    public void screenOffSetsTheLogOffAlarmWhichLocksAndScreenOnCancelsIt() throws Exception {
        run(SwitchMeService.createActionIntent("ProfileManager.CONFIG_CHANGED"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // `idle` runs only the tasks that are already due and does not move the clock, so
        // `elapsedRealtime` on the next lines still equals the time the service scheduled from.
        // For example, now + 60000 is the exact trigger time.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        // With a non-zero interval, turning the screen off only arms the alarm; nothing is locked
        // yet.
        assertNull(nextStarted());

        // Firing the alarm's PendingIntent only records a service start with the shadow. The next
        // line runs that start by hand, as start id 2, to reach the lock.
        alarm.operation.send();
        Robolectric.buildService(SwitchMeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        assertEquals(LockScreen.class.getName(), nextStarted().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        // Turning the screen back on has to cancel the pending alarm, so no alarm is left
        // scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void screenOffLocksAtOnceWithoutInterval() throws Exception {
        // With a zero interval, turning the screen off must lock right away and set no alarm. Both
        // are checked below.
        lockAfter(0);
        run(SwitchMeService.createActionIntent("ProfileManager.CONFIG_CHANGED"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals(LockScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void missingIconImageStillShowsTheNotification() throws Exception {
        Profile owner = ProfileManager.getInstance().getActiveProfile().blockingFirst();
        // A file URI that points at nothing. The notification must still be posted, only without a
        // large icon, which is why this test does not go through `run` (run asserts that the large
        // icon is present).
        owner.iconCustomImage = "file:///missing.png";
        ProfileManager.getInstance().flushProfile(owner).blockingFirst();
        // Called again after the profile is flushed, before the service starts; `isCompatible` is
        // also called this way in ProfileDetailsTest's setup.
        ProfileManager.getInstance().isCompatible().blockingFirst();
        Robolectric.buildService(SwitchMeService.class, SwitchMeService.createActionIntent("ProfileManager.CONFIG_CHANGED"))
                .create().startCommand(0, 1);
        waitFor(() -> notifications.getActiveNotifications().length > 0);
        assertNull(shadowOf(notifications).getNotification(4096).getLargeIcon());
    }

    @Test
    public void keyguardSettingOffThenOnDisablesTheKeyguardAgain() {
        SwitchMeService service = Robolectric.buildService(SwitchMeService.class).create().get();
        // A keyguard lock made here through the shadow keyguard manager. Its enabled state is
        // expected to follow what the service sets on each config change.
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        // The sequence true, false, true also checks that turning the setting off and then on
        // again disables the keyguard a second time, not only the first time.
        for (boolean disabled : new boolean[]{true, false, true}) {
            app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean("keyguard_disabled", disabled).commit();
            service.onStartCommand(SwitchMeService.createActionIntent("ProfileManager.CONFIG_CHANGED"), 0, 1);
            assertEquals(!disabled, shadowOf(keyguard).isEnabled());
        }
    }

    @Test
    public void addShortcutReturnsTheTappedProfilesShortcut() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, AddShortcutActivity.class));
        tap(activity, "Work");
        waitFor(activity::isFinishing);
        // The result intent is a legacy launcher shortcut. Its inner intent opens DetailsActivity
        // with a "profile_id" extra, which is the extra ProfileDetailsTest's shortcut test opens a
        // profile by.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent shortcut = shadowOf(activity).getResultIntent();
        assertEquals("Work", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(DetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(work.id, opens.getStringExtra("profile_id"));
    }

    @Test
    public void addShortcutSetsItsResultOnTheMainThread() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, AddShortcutActivity.class));
        tap(activity, "Work");
        // the shortcut is built on a worker; its result waits for the main looper
        for (long end = System.currentTimeMillis() + 2000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            // The sleeps never run the main looper, so the result posted there cannot arrive
            // during this loop. After the full 2 s the activity must still be unfinished, and only
            // the `waitFor` below sees it finish.
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
