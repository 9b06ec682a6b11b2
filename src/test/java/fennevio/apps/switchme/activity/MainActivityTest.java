/*
 * Drives MainActivity and its cards fragment under Robolectric on a device tree that is reset
 * before each test to hold two profiles, Owner and then Work. Most tests call start, act through
 * view clicks, popup menu listeners, option menu items or dialog buttons, and then check both the
 * screen and the sorted profile names that RootServiceClient reports. Work queued on the profile
 * manager's scheduler is waited on through worker(), and main-thread work through idling the main
 * looper. The two reload tests hold the scheduler with a latch so they can see exactly when the
 * cards change.
 */
package fennevio.apps.switchme.activity;

import static fennevio.apps.switchme.StartApp.awaitStarted;
import static fennevio.apps.switchme.StartApp.nextStarted;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.fragment.CardsFragments;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.RootServiceClient;
import fennevio.apps.switchme.profile.ProfileManagerTest;
import fennevio.apps.switchme.profile.ShortcutHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen (MainActivity with CardsFragments) against the root process (stubs/bin) on the
 * device tree in ANDROID_DATA.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Falls back to target/device/data when ANDROID_DATA is unset; the delete test looks for
     * .profiles/<id> under this folder.
     */
    private static final File DATA = new File(System.getenv().getOrDefault("ANDROID_DATA", "target/device/data"));

    /**
     * The ProfileManager singleton; setup builds the profiles through it, and worker() and
     * reload() queue onto its scheduler.
     */
    private final ProfileManager pm = ProfileManager.getInstance();
    /**
     * Kept from setup so tests can compare its id, creation time and the profile parcelled into
     * started intents.
     */
    private Profile work;
    private MainActivity activity;

    @Before
    public void twoProfiles() throws IOException {
        // Resets the device tree first, so every test starts from exactly Owner and Work with no
        // leftovers from an earlier test.
        new ProfileManagerTest().freshDevice();
        pm.isCompatible().blockingFirst();
        pm.createFirstProfile("Owner").blockingFirst();
        // The arguments false, false, null are the same ones the Kids profile uses later in the
        // reload test.
        work = pm.createProfile("Work", false, false, null).blockingFirst();
        pm.isCompatible().blockingFirst();
    }

    private void start(int cards) throws Exception {
        // setup() runs the activity through create, start and resume, so the cards begin loading
        // before awaitCards waits on them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitCards(cards);
        // the storage permission request
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Takes one pending started intent off the queue, so the tests' own nextStarted and
        // assertNull checks only see what the test itself triggered.
        nextStarted();
    }

    private void awaitCards(int count) throws Exception {
        // Also waits for no fragment tagged "0" to be attached, together with the adapter reaching
        // the expected count.
        waitFor(() -> cards().getAdapter().getItemCount() == count && activity.getSupportFragmentManager()
                .findFragmentByTag("0") == null);
        // The RecyclerView only creates child views on layout; without this exact 600 by 1200
        // measure and layout, getChildCount stays 0 and card() finds nothing.
        cards().measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        cards().layout(0, 0, 600, 1200);
    }

    private RecyclerView cards() {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Searches only the children that are laid out; when no card shows the name, it throws an
     * AssertionError carrying that name, so the test fails there.
     */
    private View card(String name) {
        for (int i = 0; i < cards().getChildCount(); i++) {
            View card = cards().getChildAt(i);
            if (name.equals(text(card, R.id.text_profile_name))) {
                return card;
            }
        }
        throw new AssertionError(name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sorted so tests can compare against fixed lists such as [Kids, Owner, Work], whatever order
     * the root service returns.
     */
    private static List<String> rootNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Profile p : RootServiceClient.getInstance().listProfiles()) {
            names.add(p.name);
        }
        Collections.sort(names);
        return names;
    }

    private PopupMenu menuOf(String name) throws Exception {
        // Remembers the current popup so the wait below needs a new menu object and cannot return
        // a stale popup from an earlier click.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        card(name).findViewById(R.id.profile_menu).performClick();
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != before);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's click listener directly with the item found by id, so the item is handled
     * without the menu being drawn.
     */
    private void pick(String name, int item) throws Exception {
        PopupMenu menu = menuOf(name);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private AlertDialog dialog(String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The cast assumes the tagged fragment is a DialogFragment whose dialog is an AlertDialog;
        // any other kind fails with a ClassCastException.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Only fills in the name and presses the positive button; callers wait for the result
     * themselves.
     */
    private void create(String name) throws Exception {
        AlertDialog dialog = dialog("CreateProfileDialog");
        ((EditText) dialog.findViewById(R.id.name_profile)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheProfilesAsCards() throws Exception {
        start(2);
        assertEquals(2, cards().getChildCount());
        View owner = card("Owner");
        // Owner, the first profile, shows the admin label, while Work hides it, has never been
        // switched to, and shows its creation time formatted by ShortcutHelper.
        assertEquals(activity.getString(R.string.is_admin), text(owner, R.id.text_admin));
        View card = card("Work");
        assertEquals(View.GONE, card.findViewById(R.id.text_admin).getVisibility());
        assertEquals(activity.getString(R.string.never), text(card, R.id.text_last_switched));
        assertEquals(activity.getString(R.string.fmt_created, ShortcutHelper.formatDateTime(work.created)),
                text(card, R.id.text_create_date));
        // the active profile is admin: the add button shows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating_menu).getVisibility());
    }

    /** Waits until the profile manager's worker has run what was queued on it so far. */
    private void worker() {
        Observable.just(0).subscribeOn(pm.scheduler).blockingFirst();
    }

    /** Starts a reload of the cards as a profile update does; held keeps the worker from reading the profiles. */
    private CardsFragments reload(CountDownLatch held) {
        CardsFragments cards = (CardsFragments) activity.getSupportFragmentManager().findFragmentById(R.id.cards_fragment);
        // A null update starts the same reload a real profile change does; worker() then lets the
        // first worker step finish before the blocker is queued.
        cards.onProfileUpdate(null);
        worker();
        // Queued behind that step, this task blocks the scheduler until the latch opens or 20
        // seconds pass, so the profile read that comes next waits behind it.
        Completable.fromAction(() -> held.await(20, TimeUnit.SECONDS)).subscribeOn(pm.scheduler).subscribe();
        // the props reach the main thread, which then asks the worker for the profiles
        shadowOf(Looper.getMainLooper()).idle();
        return cards;
    }

    @Test
    public void reloadedCardsChangeOnlyOnTheMainThread() throws Exception {
        start(2);
        // Kids is created after the screen loaded, so the held reload is the only thing that can
        // raise the count from 2 to 3.
        pm.createProfile("Kids", false, false, null).blockingFirst();
        CountDownLatch held = new CountDownLatch(1);
        reload(held);
        held.countDown();
        worker();
        // The worker has read three profiles, but the count is still 2 because the result has not
        // yet run on the main thread; awaitCards(3) then lets it arrive.
        assertEquals(2, cards().getAdapter().getItemCount());
        awaitCards(3);
    }

    @Test
    public void loadFailingAfterTheScreenIsGoneIsDropped() throws Exception {
        start(2);
        // With every profile wiped, the held reload must fail, and the fragment is removed with
        // commitNow before the latch lets that failure happen.
        assertTrue(pm.wipeAll().blockingFirst());
        pm.isCompatible().blockingFirst();
        CountDownLatch held = new CountDownLatch(1);
        activity.getSupportFragmentManager().beginTransaction().remove(reload(held)).commitNow();
        held.countDown();
        worker();
        List<Throwable> crashes = new ArrayList<>();
        // Errors that reach no subscriber go to the RxJavaPlugins handler; collecting them while
        // the looper idles shows whether the late failure escaped.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so later tests get the default handling even when idling
            // throws.
            RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void addButtonCreatesAProfile() throws Exception {
        start(2);
        activity.findViewById(R.id.floating_menu_add).performClick();
        create("Kids");
        awaitCards(3);
        // The create dialog adds a profile through the root service, not just a card; the sorted
        // names show Kids placed before Owner and Work.
        assertEquals(Arrays.asList("Kids", "Owner", "Work"), rootNames());
        card("Kids");
    }

    @Test
    public void emptyNameOnlyShowsItsToast() throws Exception {
        start(2);
        activity.findViewById(R.id.floating_menu_add).performClick();
        create("");
        // An empty name only shows the bad-name toast, and the root service still lists Owner and
        // Work.
        assertEquals(activity.getString(R.string.create_dialog_bad_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Owner", "Work"), rootNames());
    }

    @Test
    public void addButtonCreatesTheFirstProfileWhenThereIsNone() throws Exception {
        assertTrue(pm.wipeAll().blockingFirst());
        pm.isCompatible().blockingFirst();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the profiles cannot be loaded: the wizard opens
        waitFor(() -> {
            Intent i = nextStarted();
            return i != null && i.getComponent() != null && WizardActivity.class.getName().equals(i.getComponent().getClassName());
        });

        // With no profiles, the add button offers the first profile instead of a normal one.
        activity.findViewById(R.id.floating_menu_add).performClick();
        AlertDialog dialog = dialog("CreateProfileDialog");
        // a first profile is admin and cannot be cancelled
        assertEquals(View.GONE, dialog.findViewById(R.id.is_admin).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        create("Owner");
        awaitCards(1);
        assertEquals(Arrays.asList("Owner"), rootNames());
        // The profile made here becomes both the only one and the active one, and it is admin.
        assertTrue(RootServiceClient.getInstance().getActiveProfile().admin);
    }

    @Test
    public void cardMenuClonesAProfile() throws Exception {
        start(2);
        // Gives the data directory 100000 total, free and available blocks in Robolectric's StatFs
        // shadow before the clone is started.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        pick("Work", R.id.float_action_clone);
        create("Work 2");
        awaitCards(3);
        assertEquals(Arrays.asList("Owner", "Work", "Work 2"), rootNames());
    }

    @Test
    public void cardMenuDeletesAProfileButNotTheActiveOne() throws Exception {
        start(2);
        // The active profile's menu hides both delete and switch, so neither can be picked for it.
        Menu own = menuOf("Owner").getMenu();
        assertFalse(own.findItem(R.id.float_action_delete).isVisible());
        assertFalse(own.findItem(R.id.float_action_switch).isVisible());

        pick("Work", R.id.float_action_delete);
        AlertDialog dialog = dialog("DeleteProfileDialog");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCards(1);
        assertEquals(Arrays.asList("Owner"), rootNames());
        // Deleting removes the profile's saved data folder as well as its card and its root entry.
        assertFalse(new File(DATA, ".profiles/" + work.id).exists());
    }

    @Test
    public void cardMenuShortcutBroadcastCarriesNameAndId() throws Exception {
        start(2);
        pick("Work", R.id.float_action_shortcut);
        // Waits for the launcher's INSTALL_SHORTCUT broadcast; the loop below then checks every
        // broadcast with that action.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                assertEquals("Work", i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                assertEquals(work.id, i.getStringExtra("profile_id"));
                // The id must also be in the nested launch intent, which is what the shortcut
                // opens when tapped.
                assertEquals(work.id, ((Intent) i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("profile_id"));
            }
        }
    }

    @Test
    public void cardMenuSwitchHandsToTheSwitchDialog() throws Exception {
        start(2);
        pick("Work", R.id.float_action_switch);
        // awaitStarted is used here, where the switch intent is started after the menu pick;
        // elsewhere the test takes it from nextStarted right away.
        Intent intent = awaitStarted();
        assertEquals(SwitchActivity.class.getName(), intent.getComponent().getClassName());
        // Compares the parcelled extra with the profile from setup through Profile's equals.
        assertEquals(work, intent.getParcelableExtra("switchme_profile"));
    }

    @Test
    public void cardOpensDetails() throws Exception {
        start(2);
        card("Work").performClick();
        Intent intent = nextStarted();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(work, intent.getParcelableExtra("switchme_profile"));
        // a row that is no longer in the list opens nothing
        cards().getAdapter().createViewHolder(cards(), 0).itemView.performClick();
        assertNull(nextStarted());
    }

    @Test
    public void menuOpensSettingsAboutAndRemoveAdsStaysUnpaid() throws Exception {
        start(2);
        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem returns true only when the item was handled; each click should start
        // exactly the named screen.
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Tapping remove-ads here does not unlock the app; building and preparing a fresh menu
        // shows that the item stays visible afterwards.
        assertTrue(shadow.clickMenuItem(R.id.action_remove_ads));
        assertFalse(AppSettings.isUnlocked());
        // A PopupMenu is used only to get an empty Menu to pass to the activity's own create and
        // prepare callbacks.
        Menu menu = new PopupMenu(activity, cards()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void logOutAsksForTheOverlayPermissionFirst() throws Exception {
        start(2);
        // Without overlay permission, logging out only shows the grant message: nothing is started
        // and the activity stays open.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(activity.getString(R.string.message_grant_overlay_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());

        // Once overlay permission is granted, the same item starts LockScreen and finishes the
        // activity.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(LockScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAsksForStoragePermissionsAndRetriesOnRefusal() throws Exception {
        start(2);
        // start() already waited for this request; it must ask for read and then write external
        // storage, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        // Both permissions are denied; idling the looper lets the failure dialog appear.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_failed_obtain_permissions), shadowOf(failure).getMessage().toString());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the dialog's positive button asks again, shown by the last request no longer
        // being the same object.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != request);
    }
}
