/*
 * Sets up a device with three profiles: Owner, created first and current, Work, and Kids, which
 * has a password. It then shows the lock screen through LockScreen.start and drives its
 * LockScreenView with simulated touches on the lock thumb. Each test checks what a drop leads to:
 * a started SwitchActivity carrying the profile under "switchme_profile", a password prompt, or an
 * unlock alone that finishes the activity and detaches the view. Teardown clears the view's input
 * and runs pending main-looper work before the next test.
 */
package fennevio.apps.switchme.activity;

import static fennevio.apps.switchme.StartApp.nextStarted;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileManagerTest;
import fennevio.apps.switchme.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The lock screen over the profiles of the root process (stubs/bin): dragging the lock thumb onto
 * a profile switches to it, onto the unlock circle only unlocks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LockScreenTest {
    /**
     * A singleton shared by every test; setup creates its profiles anew each time.
     */
    private final ProfileManager pm = ProfileManager.getInstance();
    private Profile work;
    private Profile kids;
    private LockScreen activity;
    private LockScreenView view;

    @Before
    public void showLockScreen() throws Exception {
        // Reuses ProfileManagerTest's device setup so each test starts from the same state.
        new ProfileManagerTest().freshDevice();
        // blockingFirst waits for the first value, so each step finishes before the next begins.
        pm.isCompatible().blockingFirst();
        AppSettings.getInstance().reloadSettings();
        pm.createFirstProfile("Owner").blockingFirst();
        work = pm.createProfile("Work", false, false, null).blockingFirst();
        kids = pm.createProfile("Kids", false, false, null).blockingFirst();
        // The password on Kids makes a drop onto its cell ask for one instead of switching.
        assertTrue(pm.savePassword(kids, "secret").blockingFirst());
        pm.isCompatible().blockingFirst();

        // Granting overlay permission lets LockScreen show its view.
        ShadowSettings.setCanDrawOverlays(true);
        LockScreen.start(RuntimeEnvironment.getApplication(), false, false, true);
        // LockScreen.start only starts the activity; building it from the intent taken here gives
        // it that intent's extras.
        activity = Robolectric.buildActivity(LockScreen.class, nextStarted()).setup().get();
        // The view is read by reflection from LockScreen's static field lockManager.
        view = ReflectionHelpers.getStaticField(LockScreen.class, "lockManager");
        GridView grid = view.findViewById(R.id.profile_grid);
        // Waits until the grid has one child per item, so cell finds every listed profile.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getCount());
    }

    @After
    public void removeOverlay() {
        view.clearInput();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The event carries the centre of at in screen coordinates and is dispatched to thumb wherever
     * at lies. For example, at placed at (40, 100) with size 80 x 60 gives (80, 130).
     */
    private static void touch(View thumb, int action, View at) {
        int[] xy = new int[2];
        at.getLocationOnScreen(xy);
        long now = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                xy[0] + at.getWidth() / 2, xy[1] + at.getHeight() / 2, 0));
    }

    /** Drags the lock thumb onto the view and lets it go there. */
    private void dragTo(View target) {
        View thumb = view.findViewById(R.id.lock_thumb);
        // The drag begins on the thumb's own centre, so it grabs the thumb.
        touch(thumb, MotionEvent.ACTION_DOWN, thumb);
        touch(thumb, MotionEvent.ACTION_MOVE, target);
        touch(thumb, MotionEvent.ACTION_UP, target);
    }

    /**
     * Relies on child i showing grid item i, which holds while all rows are laid out. Returns null
     * when no listed profile has the name.
     */
    private View cell(String name) {
        GridView grid = view.findViewById(R.id.profile_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((Profile) grid.getItemAtPosition(i)).name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void dragOntoAnUnlockedProfileSwitchesToIt() {
        assertEquals("Owner", ((TextView) view.findViewById(R.id.currentProfileName)).getText().toString());
        assertEquals(2, ((GridView) view.findViewById(R.id.profile_grid)).getCount());
        // The current profile, Owner, is left out of the grid, so the grid holds only Work and
        // Kids.
        assertNull(cell("Owner"));

        dragTo(cell("Work"));
        Intent intent = nextStarted();
        assertEquals(SwitchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(work, intent.getParcelableExtra("switchme_profile"));
        assertTrue(activity.isFinishing());
        // A switch both finishes the activity and detaches the overlay view.
        assertNull(view.getParent());
    }

    @Test
    public void lockedProfileRefusesAWrongPassword() {
        dragTo(cell("Kids"));
        View passwordView = view.findViewById(R.id.password_view);
        EditText password = view.findViewById(R.id.password_text);
        assertEquals(View.VISIBLE, passwordView.getVisibility());
        // Nothing is started until the right password is given.
        assertNull(nextStarted());

        password.setText("guess");
        view.findViewById(R.id.switch_button).performClick();
        TextView error = view.findViewById(R.id.error_text);
        assertEquals(activity.getString(R.string.error_invalid_profile_or_pwd), error.getText().toString());
        // A wrong password shows the error and hides the prompt, so the test drags again to reopen
        // it.
        assertEquals(View.GONE, passwordView.getVisibility());
        assertNull(nextStarted());

        dragTo(cell("Kids"));
        password.setText("secret");
        view.findViewById(R.id.switch_button).performClick();
        assertEquals(kids, nextStarted().getParcelableExtra("switchme_profile"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterInThePasswordFieldSwitchesOnce() {
        dragTo(cell("Kids"));
        EditText password = view.findViewById(R.id.password_text);
        password.setText("secret");
        // Enter is sent as both down and up; the null that follows proves only one switch is
        // started.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(kids, nextStarted().getParcelableExtra("switchme_profile"));
        assertNull(nextStarted());
    }

    @Test
    public void dragOntoTheUnlockCircleOnlyUnlocks() {
        dragTo(view.findViewById(R.id.unlock_thumb));
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
        assertNull(view.getParent());
        // An unlock alone keeps the active profile set.
        assertNotNull(view.getActiveProfile());
    }
}
