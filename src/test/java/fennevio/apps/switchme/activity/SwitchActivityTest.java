/*
 * Checks switching from the widget's profile list into SwitchActivity on a fresh device tree where
 * Owner is active and Work is the target. Each test taps a row in a new ProfileSwitchDialog, then
 * waits for a prompt fragment tagged "ask", a refusal toast or a started SwitchActivity intent. It
 * then builds SwitchActivity from that intent and waits for the data move. awaitSwitchToWork
 * confirms the move through the owner's app file and the active profile name, and tells the
 * countdown switch apart from the fast one by whether device.log mentions a reboot.
 */
package fennevio.apps.switchme.activity;

import static fennevio.apps.switchme.StartApp.awaitStarted;
import static fennevio.apps.switchme.StartApp.draw;
import static fennevio.apps.switchme.StartApp.nextStarted;
import static fennevio.apps.switchme.StartApp.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.StartApp;
import fennevio.apps.switchme.fragment.AskPasswordFragment;
import fennevio.apps.switchme.fragment.AskPatternFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.RootServiceClient;
import fennevio.apps.switchme.profile.ProfileManagerTest;
import fennevio.apps.switchme.profile.ProfileProps;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.view.LockPatternView;
import fennevio.apps.switchme.widgets.ProfileSwitchDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Switching through the profile list's SwitchDialogFragment, the password or pattern prompt and
 * SwitchActivity, down to the root process (stubs/bin) moving the data folders in ANDROID_DATA.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest {
    /**
     * Needs ANDROID_DATA to be set: without it getenv returns null and the File constructor throws
     * NullPointerException when the class loads.
     */
    private static final File DATA = new File(System.getenv("ANDROID_DATA"));
    /**
     * A file in the owner's app data; it leaving its live place and turning up under
     * .profiles/<owner id> shows that the data folders were moved.
     */
    private static final String APP_DATA = "data/fennevio.apps.switchme/owner.txt";

    private final ProfileManager pm = ProfileManager.getInstance();
    private Profile owner;
    private Profile work;

    @Before
    public void twoProfiles() throws IOException {
        new ProfileManagerTest().freshDevice();
        pm.isCompatible().blockingLast();
        // Reloads the settings after the device reset, so values cached by AppSettings from an
        // earlier test are not used.
        AppSettings.getInstance().reloadSettings();
        owner = pm.createFirstProfile("Owner").blockingLast();
        work = pm.createProfile("Work", false, false, null).blockingLast();
    }

    /** Opens the widget's profile list and taps the named row. */
    private ProfileSwitchDialog tap(String name) throws Exception {
        // A new host is built for each tap, so ask() and the toast checks only see this tap's
        // results.
        ProfileSwitchDialog host = Robolectric.buildActivity(ProfileSwitchDialog.class).setup().get();
        StartApp.tap(host, name);
        return host;
    }

    private static Fragment ask(ProfileSwitchDialog host) {
        return host.getSupportFragmentManager().findFragmentByTag("ask");
    }

    /** Waits for the switch and answers whether it rebooted (stubs/bin logs to device.log). */
    private boolean awaitSwitchToWork() throws Exception {
        // The live copy vanishing is the first visible sign of the switch; the checks that follow
        // it confirm the active profile and where the owner's file now is.
        waitFor(() -> !new File(DATA, APP_DATA).exists());
        assertEquals("Work", RootServiceClient.getInstance().getActiveProfile().name);
        assertTrue(new File(DATA, ".profiles/" + owner.id + "/" + APP_DATA).exists());
        return FileUtils.readFileToString(new File(DATA, "device.log"), UTF_8).contains("reboot");
    }

    @Test
    public void countdownSwitchesFromTheList() throws Exception {
        // the active profile is admin: a locked target is switched to without a prompt
        assertTrue(pm.savePassword(work, "secret").blockingLast());
        tap("Work");
        Intent intent = awaitStarted();
        assertEquals(SwitchActivity.class.getName(), intent.getComponent().getClassName());

        SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class, intent).setup().get();
        // The countdown path shows the wait text, and once the switch is done its progress bar
        // reads 100.
        assertEquals(activity.getString(R.string.wait_before_switching_new), activity.switchText.getText().toString());
        assertTrue(awaitSwitchToWork());
        assertEquals(100, activity.progress.getProgress());
    }

    @Test
    public void switchImmediatelySkipsTheCountdown() throws Exception {
        // commit() writes at once, so the reloadSettings call right after it sees
        // switch-immediately turned on.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
                .putBoolean("cfg_switch_immediately", true).commit();
        AppSettings.getInstance().reloadSettings();
        ProfileProps props = pm.getProps().blockingLast();
        props.fastSwitch = true;
        // The fast-switch prop is saved through the profile manager so the root side sees it
        // before the switch starts.
        assertTrue(pm.flushProps(props).blockingLast());

        // Starts the switch the way a shortcut does, skipping the list; nextStarted hands over the
        // SwitchActivity intent it started.
        ShortcutHelper.startSwitch(RuntimeEnvironment.getApplication(), work, false);
        SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class, nextStarted()).setup().get();
        assertEquals("The profile is about to be switched.\n", activity.switchText.getText().toString());
        // the fast-switch prop makes it a hot switch: no reboot
        assertFalse(awaitSwitchToWork());
        // With no countdown, the progress bar stays indeterminate instead of counting up.
        assertTrue(activity.progress.isIndeterminate());
    }

    private void ownerNotAdmin() {
        // Clearing admin on the active profile and saving it makes locked targets prompt;
        // isCompatible is called again afterwards as setup does.
        owner.admin = false;
        assertTrue(pm.flushProfile(owner).blockingLast());
        pm.isCompatible().blockingLast();
    }

    @Test
    public void lockedTargetRefusesAWrongPassword() throws Exception {
        ownerNotAdmin();
        assertTrue(pm.savePassword(work, "secret").blockingLast());
        ProfileSwitchDialog host = tap("Work");
        waitFor(() -> ask(host) != null);
        View view = ((AskPasswordFragment) ask(host)).getView();
        EditText password = view.findViewById(R.id.edit_password);

        // A wrong password only raises the toast and starts nothing; the right one on the same
        // field starts the switch to Work.
        password.setText("guess");
        view.findViewById(R.id.button_next).performClick();
        assertEquals(host.getString(R.string.error_invalid_profile_or_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        password.setText("secret");
        view.findViewById(R.id.button_next).performClick();
        assertEquals(work, awaitStarted().getParcelableExtra("switchme_profile"));
    }

    @Test
    public void lockedTargetRefusesAWrongPattern() throws Exception {
        ownerNotAdmin();
        // The saved pattern runs corner to corner; draw's indices read the 3 by 3 grid row by row,
        // so 0, 1, 2 is the top row and is refused, while 0, 4, 8 matches.
        assertTrue(pm.savePattern(work, Arrays.asList(LockPatternView.PatternCell.of(0, 0),
                LockPatternView.PatternCell.of(1, 1), LockPatternView.PatternCell.of(2, 2))).blockingLast());
        ProfileSwitchDialog host = tap("Work");
        waitFor(() -> ask(host) != null);
        View view = ((AskPatternFragment) ask(host)).getView();
        LockPatternView grid = view.findViewById(R.id.edit_password);

        draw(grid, 0, 1, 2);
        // A refused pattern changes the prompt title to the repeat message, and nothing is
        // started.
        assertEquals(host.getString(R.string.title_bad_pattern_repeat),
                ((TextView) view.findViewById(R.id.title_password)).getText().toString());
        assertNull(nextStarted());

        draw(grid, 0, 4, 8);
        assertEquals(work, awaitStarted().getParcelableExtra("switchme_profile"));
    }

    @Test
    public void activeProfileIsNotSwitchedTo() throws Exception {
        // Tapping the active profile gives only the refusal toast: no prompt fragment and no
        // started intent.
        ProfileSwitchDialog host = tap("Owner");
        String refused = host.getString(R.string.error_message_switch_active_profile);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ask(host));
        assertNull(nextStarted());
    }
}
