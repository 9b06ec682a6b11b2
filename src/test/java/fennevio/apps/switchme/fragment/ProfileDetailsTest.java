/*
 * Tests the profile details screen (DetailsActivity with its settings, info and details fragments)
 * against a device tree rebuilt under DATA for each test. The tree has files of known sizes,
 * registered disk stats, and two profiles, Owner (admin, created first) and Work. A test opens a
 * profile, acts through the preference list, dialogs found by fragment tag, or the protection
 * flow, and then checks the result two ways: on the root side, by rereading profiles through
 * `onRoot`, and on screen, through the action bar title, toasts or the info tab's status lines
 * from `status()`. Most changes finish asynchronously, so the tests wait through
 * `StartApp.waitFor` rather than asserting right away.
 */
package fennevio.apps.switchme.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.StartApp;
import fennevio.apps.switchme.activity.DetailsActivity;
import fennevio.apps.switchme.activity.SwitchActivity;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.view.LockPatternView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The details screen of a profile, each job down to the root process (stubs/bin) on the device
 * tree in ANDROID_DATA.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsTest {
    /**
     * The device tree root comes from the ANDROID_DATA environment variable, or from
     * target/device/data when that is not set. Setup deletes and rebuilds it before each test.
     */
    private static final File DATA = new File(System.getenv().getOrDefault("ANDROID_DATA", "target/device/data"));

    private final ProfileManager pm = ProfileManager.getInstance();
    private Profile owner;
    private Profile work;
    private DetailsActivity activity;

    @Before
    public void twoProfiles() throws IOException {
        // Wipes the whole tree first, so no profiles or files from an earlier test remain.
        FileUtils.deleteDirectory(DATA);
        // The three files give the info tab known sizes: app 200 KiB, profile data 300 KiB and
        // dalvik cache 100 KiB. The data row later expects their sum of 600 KiB.
        FileUtils.writeByteArrayToFile(new File(DATA, "app/fennevio.apps.switchme-1/base.apk"), new byte[200 * 1024]);
        FileUtils.writeByteArrayToFile(new File(DATA, "data/fennevio.apps.switchme/a.bin"), new byte[300 * 1024]);
        FileUtils.writeByteArrayToFile(new File(DATA, "dalvik-cache/a.dex"), new byte[100 * 1024]);
        // The same stats are registered under the "/data" path string and under the data directory
        // File, so available space is found whichever form the size code looks up.
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        pm.isCompatible().blockingFirst();
        owner = pm.createFirstProfile("Owner").blockingFirst();
        work = pm.createProfile("Work", false, false, null).blockingFirst();
    }

    private List<Profile> onRoot() {
        // Clearing the manager's cached profile list makes `getProfiles` read again from the root
        // side, so tests see what was actually stored rather than what is held in memory.
        pm.profiles = null;
        return pm.getProfiles().blockingFirst();
    }

    private Profile onRoot(Profile p) {
        // Matches by id, not by equality, because a renamed or flagged profile no longer equals
        // the copy held by the test. It returns null once the profile has been deleted.
        return onRoot().stream().filter(p::hasSameId).findFirst().orElse(null);
    }

    private <T extends Fragment> T find(Class<T> cls) {
        // Returns the first fragment of that class among the activity's top-level fragments only,
        // or null. Child fragments are not searched.
        return activity.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).map(cls::cast)
                .findFirst().orElse(null);
    }

    /** Opens the details of p and waits until the settings tab knows the active (admin) profile. */
    private ProfilePreferencesFragment open(Profile p) throws Exception {
        // Each call builds a new activity and replaces the `activity` field, so helpers that use
        // that field act on the screen opened last.
        activity = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("switchme_profile", p)).setup().get();
        // `adminFlag` turns true only once the settings tab has loaded the active profile and
        // found it to be an admin. Before that, admin-only preferences may not be enabled yet.
        StartApp.waitFor(() -> find(ProfilePreferencesFragment.class) != null && find(ProfilePreferencesFragment.class).adminFlag);
        return find(ProfilePreferencesFragment.class);
    }

    private void click(ProfilePreferencesFragment prefs, Preference preference) {
        ListView list = (ListView) prefs.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Clicks by Preference identity, with position and id both set to i. A preference
                // that is not in the adapter is passed over without a click.
                list.performItemClick(null, i, i);
            }
        }
    }

    private AlertDialog dialog(String tag) throws Exception {
        // Waits until the DialogFragment with that tag has been added, because the click that
        // shows it goes through a fragment transaction.
        StartApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(String tag) throws Exception {
        dialog(tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The status lines of the info tab as shown. */
    private String status() {
        ProfileInfoPreferenceFragment info = find(ProfileInfoPreferenceFragment.class);
        Preference pref = info.getPreferenceRoot().findPreference(activity.getString(R.string.cfg_virt_profile_status));
        // Inflates a new row view from the preference, so the text read reflects the preference's
        // current state rather than an earlier view.
        View view = pref.getView(null, null);
        StringBuilder lines = new StringBuilder();
        for (int id : new int[]{R.id.line1, R.id.line2, R.id.line3}) {
            TextView line = view.findViewById(id);
            // Each visible line adds its text plus a newline, and hidden lines add nothing. With
            // two visible lines "A" and "B", the result is "A\nB\n".
            lines.append(line.getVisibility() == View.VISIBLE ? line.getText() + "\n" : "");
        }
        return lines.toString();
    }

    @Test
    public void infoTabShowsStatusAndTheSizesOfTheDeviceTree() throws Exception {
        open(owner);
        assertEquals("Owner", activity.getSupportActionBar().getTitle());
        PreferenceGroup usage = (PreferenceGroup) find(ProfileInfoPreferenceFragment.class).getPreferenceRoot()
                .findPreference(activity.getString(R.string.cfg_virt_data_usage_group));
        // The sizes are worked out in the background while the row shows a placeholder. Waiting on
        // the dalvik row, the one expected to fill in last, keeps the asserts from reading
        // "calculating".
        StartApp.waitFor(() -> !activity.getString(R.string.calculating_size).equals(usage.findPreference("usage_dalvik").getSummary()));
        assertEquals(Formatter.formatShortFileSize(activity, 200 * 1024), usage.findPreference("usage_app").getSummary());
        // the data row shows the profile's whole size (SIZE), all partitions together
        assertEquals(Formatter.formatShortFileSize(activity, 600 * 1024), usage.findPreference("usage_data").getSummary());
        assertEquals(Formatter.formatShortFileSize(activity, 100 * 1024), usage.findPreference("usage_dalvik").getSummary());
        // The expected value is the 100000 blocks registered in setup times 4096 bytes each.
        assertEquals(Formatter.formatShortFileSize(activity, 100000L * 4096), usage.findPreference("usage_available").getSummary());
        // Owner is the first profile, so its status starts with the admin line followed by its
        // creation time, formatted by ShortcutHelper.
        assertTrue(status().startsWith(activity.getString(R.string.is_admin) + "\n"
                + activity.getString(R.string.fmt_created, ShortcutHelper.formatDateTime(owner.created))));
    }

    @Test
    public void shortcutOpensTheProfileById() throws Exception {
        // A shortcut opens the screen by "profile_id" alone, the extra AddShortcutActivity puts in
        // its result, and the activity has to look up the matching profile itself.
        activity = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("profile_id", work.id)).setup().get();
        StartApp.waitFor(() -> "Work".equals(activity.getSupportActionBar().getTitle()));
        assertEquals(work, find(DetailsFragment.class).profile);
    }

    @Test
    public void switchButtonStartsTheSwitchToAnInactiveProfile() throws Exception {
        open(owner);
        find(DetailsFragment.class).floatSwitch.performClick();
        // Owner is already active, so the switch button only shows an error toast. Work is
        // inactive, so it starts SwitchActivity with Work as a Parcelable.
        assertEquals(activity.getString(R.string.error_message_switch_active_profile), ShadowToast.getTextOfLatestToast());
        open(work);
        find(DetailsFragment.class).floatSwitch.performClick();
        Intent started = StartApp.awaitStarted();
        assertEquals(SwitchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(work, started.getParcelableExtra("switchme_profile"));
    }

    @Test
    public void renameSavesTheNewName() throws Exception {
        ProfilePreferencesFragment prefs = open(work);
        click(prefs, prefs.rename);
        ((EditText) dialog("RenameDialog").findViewById(R.id.new_name)).setText("Play");
        ok("RenameDialog");
        // The title changes on screen first, and the rename is then checked again on the root copy
        // found by id.
        StartApp.waitFor(() -> "Play".equals(activity.getSupportActionBar().getTitle()));
        assertEquals("Play", onRoot(work).name);
        assertEquals(activity.getString(R.string.message_complete_change_rename), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminToggleFlipsTheFlag() throws Exception {
        ProfilePreferencesFragment prefs = open(work);
        click(prefs, prefs.make_admin);
        ok("MakeAdminDialog");
        // The completion toast marks the end of the root-side change. Only after it do the stored
        // flag and the status line reflect admin.
        StartApp.waitFor(() -> activity.getString(R.string.message_complete_make_admin).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(onRoot(work).admin);
        StartApp.waitFor(() -> status().startsWith(activity.getString(R.string.is_admin)));
        assertTrue(prefs.make_admin.isChecked());
    }

    @Test
    public void cancelledAdminToggleUnticksAndKeepsTheFlag() throws Exception {
        ProfilePreferencesFragment prefs = open(work);
        click(prefs, prefs.make_admin);
        // The box is ticked as soon as it is clicked, before the dialog is answered. Cancelling
        // must untick it and leave the stored flag false.
        assertTrue(prefs.make_admin.isChecked());
        dialog("MakeAdminDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.waitFor(() -> !prefs.make_admin.isChecked());
        assertFalse(onRoot(work).admin);
    }

    @Test
    public void cloneCopiesTheProfile() throws Exception {
        ProfilePreferencesFragment prefs = open(owner);
        click(prefs, prefs.clone);
        ((EditText) dialog("CreateProfileDialog").findViewById(R.id.name_profile)).setText("Copy");
        ok("CreateProfileDialog");
        // Waits until the fragment tagged "0" has been removed before reading the profiles back.
        StartApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("0") == null);
        Profile copy = onRoot().stream().filter(p -> "Copy".equals(p.name)).findFirst().get();
        // The clone is taken from Owner, which is an admin, and the copy keeps that flag. The file
        // written into Owner's data in setup must also exist under the copy's own directory.
        assertTrue(copy.admin);
        assertTrue(new File(DATA, ".profiles/" + copy.id + "/data/fennevio.apps.switchme/a.bin").exists());
    }

    @Test
    public void deleteRemovesTheProfileAndCloses() throws Exception {
        ProfilePreferencesFragment prefs = open(work);
        click(prefs, prefs.delete);
        ok("DeleteProfileDialog");
        StartApp.waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.message_complete_delete), ShadowToast.getTextOfLatestToast());
        assertNull(onRoot(work));
        // Deleting removes both the root-side profile entry and its directory under .profiles.
        assertFalse(new File(DATA, ".profiles/" + work.id).exists());
    }

    /** Opens the protection dialog and taps the row of the list. */
    private View protection(int row) throws Exception {
        ProfilePreferencesFragment prefs = open(work);
        click(prefs, prefs.change_password);
        // The protection dialog is a PasswordDialogFragment whose child container first holds the
        // list of protection types. Waiting for both avoids clicking a list that has not been
        // attached yet.
        StartApp.waitFor(() -> find(PasswordDialogFragment.class) != null
                && find(PasswordDialogFragment.class).getChildFragmentManager().findFragmentById(R.id.container) != null);
        Fragment list = find(PasswordDialogFragment.class).getChildFragmentManager().findFragmentById(R.id.container);
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        // A RecyclerView has no child views until it has been measured and laid out, so without
        // these two calls `getChildAt` would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 600, 600);
        rows.getChildAt(row).performClick();
        // Rows 0 and 1 replace the list with their entry screen, so the wait checks that the
        // container changed. Row 2 keeps the list and asks for confirmation in a dialog instead,
        // so its wait ends at once.
        StartApp.waitFor(() -> row == 2 || find(PasswordDialogFragment.class).getChildFragmentManager().findFragmentById(R.id.container) != list);
        return find(PasswordDialogFragment.class).getChildFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void setPasswordLocksTheProfile() throws Exception {
        View view = protection(0);
        ((EditText) view.findViewById(R.id.edit_password)).setText("secret");
        ((EditText) view.findViewById(R.id.edit_repeat_password)).setText("secret");
        view.findViewById(R.id.button_next).performClick();
        StartApp.waitFor(() -> find(PasswordDialogFragment.class) == null);
        // The password is stored as the MD5 hex of the text typed, so it is compared against that
        // digest of "secret".
        assertEquals(ShortcutHelper.md5Hex("secret"), onRoot(work).password);
        StartApp.waitFor(() -> status().startsWith(activity.getString(R.string.password_protected)));
    }

    @Test
    public void setPatternAsksTwiceAndLocksTheProfile() throws Exception {
        View view = protection(1);
        // The pattern is drawn twice. After the first drawing, the title has to ask for a repeat,
        // and only the second matching drawing closes the dialog.
        StartApp.draw(view.findViewById(R.id.edit_password), 0, 4, 8);
        assertEquals(activity.getString(R.string.password_repeat), ((TextView) view.findViewById(R.id.title_password)).getText());
        StartApp.draw(view.findViewById(R.id.edit_password), 0, 4, 8);
        StartApp.waitFor(() -> find(PasswordDialogFragment.class) == null);
        // The third cell drawn, 8, must be stored as PatternCell (2, 2).
        assertEquals(LockPatternView.PatternCell.of(2, 2), onRoot(work).pattern.get(2));
        StartApp.waitFor(() -> status().startsWith(activity.getString(R.string.password_protected)));
    }

    @Test
    public void clearPasswordUnlocksTheProfile() throws Exception {
        // Saving a password first gives the clear option something to remove. The confirmation it
        // shows reuses the "DeleteProfileDialog" tag.
        assertTrue(pm.savePassword(work, "secret").blockingFirst());
        protection(2);
        ok("DeleteProfileDialog");
        StartApp.waitFor(() -> find(PasswordDialogFragment.class) == null);
        assertFalse(onRoot(work).isLocked());
        StartApp.waitFor(() -> !status().contains(activity.getString(R.string.password_protected)));
    }

    @Test
    public void rotationKeepsTheOldProtectionFlowOnItsEntryScreen() throws Exception {
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("switchme_profile", work)).setup();
        PasswordDialogFragmentOld flow = new PasswordDialogFragmentOld();
        details.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, flow).commitNow();
        flow.onPasswordTypeSelected(ListPasswordTypeFragment.PasswordTypeAdapter.PASSWORD_TYPE);
        // Runs the child transaction that the type selection queued, so the set-password screen is
        // in place before the activity is recreated.
        flow.getChildFragmentManager().executePendingTransactions();
        details.recreate();
        StartApp.settle();
        // After recreation, the same fragment instance still reports state 1 and still shows
        // SetPasswordFragment, rather than going back to the type list.
        assertEquals(1, flow.state);
        assertTrue(flow.getChildFragmentManager().findFragmentById(R.id.container) instanceof SetPasswordFragment);
    }

    @Test
    public void nonAdminChangesOnlyTheActiveProfilesProtection() throws Exception {
        owner.admin = false;
        // With Owner no longer an admin, no profile on the device is an admin. `isCompatible` is
        // then called again, as in setup.
        assertTrue(pm.flushProfile(owner).blockingFirst());
        pm.isCompatible().blockingFirst();
        for (Profile p : new Profile[]{work, owner}) {
            activity = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("switchme_profile", p)).setup().get();
            // `open` cannot be used here, because it waits for the admin flag, and that never
            // turns true without an admin. The wait is instead for the rename preference to become
            // disabled.
            StartApp.waitFor(() -> find(ProfilePreferencesFragment.class) != null && !find(ProfilePreferencesFragment.class).rename.isEnabled());
            ProfilePreferencesFragment prefs = find(ProfilePreferencesFragment.class);
            assertFalse(prefs.make_admin.isEnabled() || prefs.clone.isEnabled() || prefs.delete.isEnabled());
            // A non-admin may change the protection of the active profile only. The setting is
            // enabled for Owner, which is active, and disabled for Work.
            assertEquals(p == owner, prefs.change_password.isEnabled());
        }
    }

    @Test
    public void pickedIconIsStoredInTheProfileAndReadBackFromThere() throws Exception {
        // A 300 × 300 all-green bitmap, so any pixel checked later after a resize is still
        // expected to be green.
        Bitmap green = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File picked = new File(DATA, "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(work);
        find(DetailsFragment.class).image.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick request with a file URI, as a gallery would. The activity then stores
        // the image as the profile's icon on the root side.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        StartApp.waitFor(() -> onRoot(work).getIconUri() != null);
        assertTrue(new File(DATA, ".profiles/" + work.id + "/.storage/icon.png").exists());
        // Deleting the picked file means that the second opening can only get the image from the
        // copy in the profile's storage.
        assertTrue(picked.delete());

        // Reopens with the reread root profile, so the icon URI stored on the root side is the one
        // the details screen loads.
        open(onRoot(work));
        ImageView image = find(DetailsFragment.class).image;
        // The image view holds a Picasso drawable only once the image request has been delivered,
        // so the disk cache below has been written by then.
        StartApp.waitFor(() -> "PicassoDrawable".equals(image.getDrawable().getClass().getSimpleName()));
        // what the handler read from the profile's storage, kept in its disk cache
        File cache = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "picons");
        File[] icons = cache.listFiles((dir, name) -> name.endsWith(".0"));
        // Decodes the first cached file whose name ends in ".0" and checks one pixel. The green it
        // reads shows that the cache holds the picked image.
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(icons[0].getPath()).getPixel(75, 75));
    }
}
