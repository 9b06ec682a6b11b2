/*
 * Runs as a started service that reacts to a small set of action intents, keeps the screen-lock
 * behaviour in step with the settings, and keeps an ongoing foreground notification naming the
 * active profile. The static helpers build intents aimed at this service, and handleCommand
 * chooses a branch by their action; every branch except log-off reloads AppSettings before acting.
 * A profile check zips three ProfileManager checks: failure starts the wizard or posts a
 * reboot-failed notice, and success leads to updateProfileNotification, which refreshes widgets
 * and then either posts the notification or stops the service. While locking is enabled,
 * screen-off and screen-on broadcasts arrive in onReceive, which shows LockScreen at once or sets
 * and cancels a delayed log-off alarm.
 */
package fennevio.apps.switchme.components;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import common.app.locator.ServiceLocator;

import com.squareup.picasso.Picasso;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.activity.LockScreen;
import fennevio.apps.switchme.activity.SwitchMeMainActivity;
import fennevio.apps.switchme.activity.WizardActivity;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileProps;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.widgets.ProfileSwitchWidgetProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;
import tiny.lib.misc.app.BaseService;
import tiny.lib.misc.util.BitmapUtils;
import tiny.lib.misc.util.IntentFactory;

/**
 * Service that monitors profile changes
 */
public class SwitchMeService extends BaseService implements IntentFactory.Receiver.Listener {
    /**
     * Channel id used by both the profile notification and the reboot-failed notification;
     * onCreate registers the channel on API 26 and later, where a notification posted to an
     * unregistered channel is not shown.
     */
    public static String NOTIFY_CHANNEL_ID = "persist_notify";

    /**
     * Reset to false at the start of every profile check so that the wizard or the reboot-failed
     * notice is triggered at most once per check.
     */
    boolean wizardStarted = false;
    /**
     * Filled lazily by getAlarmManager.
     */
    private AlarmManager alarmManager;
    /**
     * Non-null only while screen-on and screen-off broadcasts are registered; the register and
     * unregister helpers test and reset it, so repeated calls neither stack receivers nor
     * unregister twice.
     */
    private IntentFactory.Receiver screenReceiver;
    /**
     * Non-null only while this service holds the keyguard disabled; restoreKeyguard re-enables it
     * and clears the field, so the next disableKeyguard takes a fresh lock.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    private Picasso picasso;
    private boolean stopRequested = false;

    /**
     * Sends CONFIG_CHANGED through UiThread.startService; handleCommand then reloads settings,
     * reapplies the lock state and reruns the profile check.
     */
    public static void broadcastConfigChanged() {
        UiThread.startService(createActionIntent("ProfileManager.CONFIG_CHANGED"));
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes two calls with the same action produce
     * matching PendingIntents, which is what lets the screen-on branch of onReceive cancel the
     * alarm that the screen-off branch set.
     */
    public static PendingIntent createActionPendingIntent(String action) {
        return PendingIntent.getService(UiThread.getContext(), 0, createActionIntent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every action intent targets this service class, so the action string is the only thing
     * handleCommand uses to choose a branch.
     */
    public static Intent createActionIntent(String action) {
        Intent intent = IntentFactory.create(SwitchMeService.class);
        intent.setAction(action);
        return intent;
    }

    public static void broadcastWidgetUpdate() {
        UiThread.startService(createActionIntent("ProfileManager.WIDGET_UPDATE"));
    }

    /**
     * Uses startForegroundService so the boot path can start the service from the background on
     * API 26 and later; the platform then expects startForeground, which this class calls when it
     * posts either of its notifications.
     */
    public static void startOnBoot(Context context) {
        ContextCompat.startForegroundService(context, createActionIntent("ProfileManager.ACTION_PROCESS_ON_BOOT"));
    }

    /**
     * Chooses what tapping the profile notification does from the open-app setting: "open_app"
     * opens the main activity in a new, cleared task, "log_out" sends ACTION_LOG_OFF back to this
     * service so handleCommand shows LockScreen, and any other value returns null, leaving the
     * notification with no tap action.
     */
    public PendingIntent createContentIntent(Profile profile) {
        String action = AppSettings.getOpenAppAction();
        if ("open_app".equals(action)) {
            Intent i = new Intent(this, SwitchMeMainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if ("log_out".equals(action)) {
            return PendingIntent.getService(this, 0, createActionIntent("ProfileManager.ACTION_LOG_OFF"), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return null;
    }

    /**
     * Do work on service destroy
     */
    @Override
    public void onDestroy() {
        // Drops the screen receiver and re-enables the keyguard before the base class tears down,
        // so a keyguard disabled by this service does not stay disabled after the service is
        // destroyed.
        unregisterScreenReceiver();
        restoreKeyguard();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Picasso is used only by showProfileNotification, to load icons whose URI scheme is
        // "switchme".
        picasso = ServiceLocator.getInstance().get(Picasso.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFY_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Here goes our own work
     *
     * @param intent  Intent passed to service
     * @param flags   Start flags
     * @param startId Start id
     * @return Start type
     */
    @Override
    public int handleCommand(Intent intent, int flags, int startId) {

        // A null intent, which START_STICKY restarts deliver, does nothing here, so after such a
        // restart the lock state is not reapplied until another action arrives.
        if (null != intent) {
            Logger.warn("Handle command: %s", intent.getAction());

            // Settings are reloaded first because both applyScreenLockState and the profile check
            // read AppSettings; onBoot is false, so a failed check opens the wizard directly.
            if ("ProfileManager.CONFIG_CHANGED".equals(intent.getAction())) {
                Logger.debug("SwitchMeService", "ACTION_CONFIG_CHANGED");
                AppSettings.getInstance().reloadSettings();
                applyScreenLockState();
                startProfileCheck(false);

            } else if ("ProfileManager.ACTION_PROCESS_ON_BOOT".equals(intent.getAction())) {
                // Process activation after boot
                Logger.info("SwitchMeService", "handle0");
                // Same steps as a config change, but a failed check on boot posts a notification
                // instead of starting an activity; with lock-on-boot enabled the user is also
                // marked for logout and LockScreen is shown straight away.
                AppSettings.getInstance().reloadSettings();
                applyScreenLockState();
                startProfileCheck(true);
                if (AppSettings.isLockEnabled() && AppSettings.isLockOnBoot()) {
                    AppSettings.setLogoutNow(true);
                    LockScreen.start(this, AppSettings.isShowBeforeKg(), AppSettings.isKeyguardDisabled(), AppSettings.isDimStatusBar());
                }

            } else if ("ProfileManager.WIDGET_UPDATE".equals(intent.getAction())) {
                // Process widget update
                Logger.debug("SwitchMeService", "update widget");
                // A widget update reruns only the profile check, which refreshes the widgets
                // through updateProfileNotification; the lock state is left as it was.
                AppSettings.getInstance().reloadSettings();
                startProfileCheck(true);
            } else if ("ProfileManager.ACTION_LOG_OFF".equals(intent.getAction())) {
                // Reached from the notification's tap action or from the delayed alarm set in
                // onReceive; it uses the settings already loaded and does not reload them.
                LockScreen.start(this, AppSettings.isShowBeforeKg(), AppSettings.isKeyguardDisabled(), AppSettings.isDimStatusBar());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart delivers a null intent.
        return START_STICKY;
    }

    /**
     * Posts an ongoing notification whose tap opens WizardActivity with the same argument
     * startProfileCheck uses, then makes it the foreground notification; id 8192 keeps it apart
     * from the profile notification's 4096.
     */
    private void showRebootFailedNotification() {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, WizardActivity.createIntent(
                        7), PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(getString(R.string.reboot_failed_find_root))
                .build();

        notification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotifyManager.notify(8192, notification);

        startForeground(8192, notification);
    }

    /**
     * Builds the large icon on an io thread and then posts the notification. A "switchme" URI is
     * loaded through Picasso with a blocking get, which is allowed off the main thread; any other
     * URI uses the custom image file when that file exists; no URI falls back to the default user
     * drawable. Each image found is cropped to an app_icon_size square and made circular.
     */
    private void showProfileNotification(final NotificationManager notificationManager, final Profile profile) {
        Observable.create((ObservableOnSubscribe<Bitmap>) emitter -> {
            Bitmap profileIcon = null;
            int imageSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
            Uri iconUri = profile.getIconUri();
            if (null != iconUri) {
                if (iconUri.getScheme().equals("switchme")) {
                    try {
                        Bitmap bitmap = picasso.load(iconUri).resize(imageSize, imageSize).centerCrop().get();
                        profileIcon = ShortcutHelper.toCircle(bitmap);
                    } catch (IOException e) {
                        // An IOException leaves profileIcon null, which is handled as described
                        // below.
                        e.printStackTrace();
                    }
                } else if (!profile.iconCustomImage.isEmpty() && new File(profile.iconCustomImage).exists()) {
                    Bitmap iconBitmap = BitmapUtils.decodeFile(profile.iconCustomImage);
                    iconBitmap = ShortcutHelper.scaleCenterCrop(iconBitmap, imageSize, imageSize);
                    profileIcon = ShortcutHelper.toCircle(iconBitmap);
                }
            } else {
                Bitmap bitmap = BitmapUtils.decodeResource(getResources(), R.drawable.icon_user_default);
                bitmap = ShortcutHelper.scaleCenterCrop(bitmap, imageSize, imageSize);
                bitmap = ShortcutHelper.toCircle(bitmap);
                profileIcon = bitmap;
            }
            // When profileIcon is null, after a failed load or for a non-"switchme" URI with no
            // existing file, RxJava 2 refuses the null value and signals onError instead; the
            // notification is still posted, only without a large icon.
            emitter.onNext(profileIcon);
            emitter.onComplete();
        })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception thrown while building the icon, such as calling equals on
                        // the scheme of a URI that has none, arrives here as well.
                        Logger.error("SwitchMeService", "Profile icon failed", e, new Object[0]);
                        showNotification(null);
                    }

                    @Override
                    public void onNext(Bitmap profileIcon) {
                        showNotification(profileIcon);
                    }

                    // Posts the ongoing notification under id 4096 and passes the same id to
                    // startForeground, so each call updates that one notification in place while
                    // keeping the service in the foreground.
                    public void showNotification(Bitmap profileIcon) {
                        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_notify)
                                .setLargeIcon(profileIcon)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentIntent(createContentIntent(profile))
                                .setContentText(getString(R.string.fmt_profile, profile.name))
                                .build();

                        notification.flags = Notification.FLAG_ONGOING_EVENT;
                        notificationManager.notify(4096, notification);

                        startForeground(4096, notification);
                    }
                });
    }

    private void disableKeyguard() {
        // Takes a lock only once; while one is held, further calls do nothing, so the single
        // reenableKeyguard in restoreKeyguard undoes it.
        if (keyguardLock == null) {
            keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                    .newKeyguardLock("ProfileManager");
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Runs the root, compatibility and install checks together. zip emits only after all three
     * have emitted, and an error from any one of them ends the chain in doOnError. On completion
     * the profile notification is refreshed; the terminal onError is empty because doOnError has
     * already reacted.
     */
    private void startProfileCheck(boolean onBoot) {
        wizardStarted = false;

        Observable.zip(ProfileManager.getInstance().testRoot(),
                ProfileManager.getInstance().isCompatible(),
                ProfileManager.getInstance().isInstalled(),
                (v1, v2, v3) -> true)
                .doOnError(throwable -> {
                    Logger.debug("Service", "Start Wizard");
                    if (!wizardStarted) {
                        wizardStarted = true;
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK; on boot no activity is started and a
                        // notification is shown instead.
                        if (!onBoot) {
                            Intent intent = WizardActivity.createIntent(7);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            showRebootFailedNotification();
                        }
                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                        updateProfileNotification();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object v) {

                    }
                });
    }

    /**
     * Zips the active profile with the profile props, so the zipper runs once both have emitted.
     * With both present it updates every widget with the profile name and then either posts the
     * notification or, when notifications are disabled, leaves the foreground, cancels
     * notification 4096 and stops the service. A missing profile or missing props stops the
     * service in the same way.
     */
    private void updateProfileNotification() {
        final NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Observable.zip(ProfileManager.getInstance().getActiveProfile(),
                ProfileManager.getInstance().getProps(),
                (BiFunction<Profile, ProfileProps, Object>) (profile, props) -> {
                    if (null != profile && null != props) {
                        ProfileSwitchWidgetProvider.updateWidgets(getApplicationContext(), null, profile.name);
                        if (AppSettings.isNotificationEnabled()) {
                            showProfileNotification(notificationManager, profile);
                        } else {
                            stopForeground(true);
                            notificationManager.cancel(4096);
                            stopSelf();
                        }
                    } else {
                        stopForeground(true);
                        notificationManager.cancel(4096);
                        stopSelf();
                    }
                    // If profile is null, RxJava 2 treats the zipper's null result as an error,
                    // which then flows into onErrorReturn below.
                    return profile;
                })
                .doOnError(err -> {

                })
                .onErrorReturn(err -> {
                    stopForeground(true);
                    notificationManager.cancel(4096);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("SwitchMeService", "Error on getProps", e, new Object[0]);
                    }
                });
    }

    /**
     * Called on a config change and on boot. With locking enabled it listens for screen events and
     * disables or restores the keyguard according to the setting; otherwise it stops listening and
     * restores the keyguard. Because the helpers it calls do nothing when already in the wanted
     * state, rerunning it never stacks receivers or locks.
     */
    private void applyScreenLockState() {
        if (AppSettings.isLockEnabled()) {
            registerScreenReceiver();
            if (AppSettings.isKeyguardDisabled()) {
                disableKeyguard();
            } else {
                restoreKeyguard();
            }
        } else {
            unregisterScreenReceiver();
            restoreKeyguard();
        }
    }

    private void restoreKeyguard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            Logger.debug("SwitchMeService", "Registered receivers");
            // Screen-on and screen-off broadcasts are delivered only to receivers registered at
            // runtime, so this service registers itself as the listener and receives them in
            // onReceive.
            screenReceiver = IntentFactory.Receiver.register(this, this, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            screenReceiver.unregister(this);
            screenReceiver = null;
        }
    }

    @Override
    public void onReceive(IntentFactory.Receiver receiver, Context context, Intent intent) {
        Logger.debugFormat("SwitchMeService", "Received intent %s", new Object[]{intent});
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // Either setting triggers a lock. A delay of 0 shows LockScreen at once; otherwise a
            // wakeup alarm fires after the delay, counted in milliseconds of elapsed time. For
            // example, a delay of 30000 sends ACTION_LOG_OFF to this service 30 s after
            // screen-off, even while the device sleeps, unless the screen comes back on first.
            if (AppSettings.isLockOnScreenOff() || AppSettings.isLogoutOnScreenOff()) {
                if (AppSettings.getLockDelay() == 0)
                    LockScreen.start(context, AppSettings.isShowBeforeKg(), AppSettings.isKeyguardDisabled(), AppSettings.isDimStatusBar());
                else {
                    Logger.verbose("Setting log off alarm");
                    getAlarmManager().set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppSettings.getLockDelay(),
                            createActionPendingIntent("ProfileManager.ACTION_LOG_OFF"));
                }
            }

        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Logger.verbose("Cancelling log off alarm");
            // Cancels the pending log-off alarm using a PendingIntent that matches the one passed
            // to set; if no alarm is pending the call does nothing.
            getAlarmManager().cancel(createActionPendingIntent("ProfileManager.ACTION_LOG_OFF"));
        }

    }

    /**
     * Fetched once and cached in the field.
     */
    private AlarmManager getAlarmManager() {
        if (alarmManager == null)
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        return alarmManager;
    }
}
