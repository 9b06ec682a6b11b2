/*
 * Runs the first start through SwitchMeMainActivity into the wizard and opens single wizard pages
 * directly, using StartApp's ViewSwitcher shadow and its launch, follow and texts helpers. Each
 * test resets the device tree and reloads settings first. The pages are checked by the strings
 * they show, and pressing next is checked by the activity started next or by the page text that
 * follows. The number passed to createIntent picks the page to open.
 */
package fennevio.apps.switchme.activity;

import static fennevio.apps.switchme.StartApp.follow;
import static fennevio.apps.switchme.StartApp.launch;
import static fennevio.apps.switchme.StartApp.texts;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.StartApp;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tiny.lib.wizard.app.Wizard;

/**
 * The first run through SwitchMeMainActivity and the wizard, down to the root process (stubs/bin) on a fresh
 * device tree, and the wizard's pages for the problems the app reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ShadowViewSwitcher.class)
public class WizardActivityTest {
    private Activity wizard;

    @Before
    public void freshDevice() throws Exception {
        new ProfileManagerTest().freshDevice();
        AppSettings.getInstance().reloadSettings();
    }

    /**
     * True when any text on the wizard screen equals the given string resource.
     */
    private boolean shows(int res) {
        return texts(wizard).contains(wizard.getString(res));
    }

    private void next() {
        wizard.findViewById(R.id.wizardNextButton).performClick();
    }

    /**
     * Reads the next activity started from the given activity; it throws if nothing was started.
     */
    private String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartShowsTheWizard() throws Exception {
        // follow moves to the activity the launched entry point started, which on a fresh device
        // is the wizard.
        wizard = follow(launch(new Intent(RuntimeEnvironment.getApplication(), SwitchMeMainActivity.class)));
        assertTrue(wizard instanceof WizardActivity);
        assertTrue(shows(R.string.wizard_title_welcome));
        assertTrue(shows(R.string.wizard_text_welcome));
        // Root is not requested just by showing the welcome page; the next test sees the request
        // only after the first next.
        assertFalse(AppSettings.isRootRequested());
    }

    @Test
    public void steppingThroughCreatesTheFirstProfileAndLandsOnMain() throws Exception {
        wizard = launch(WizardActivity.createIntent(0));
        next();
        waitFor(() -> shows(R.string.wizard_title_profile));
        // Leaving the welcome page is what requests root, before the profile page appears.
        assertTrue(AppSettings.isRootRequested());

        next();
        // Pressing next with an empty name keeps the wizard on the profile page and shows the
        // bad-name message.
        assertTrue(shows(R.string.create_dialog_bad_name));
        ((EditText) wizard.findViewById(R.id.profileName)).setText("Owner");
        next();
        waitFor(wizard::isFinishing);
        assertEquals(MainActivity.class.getName(), started(wizard));
        // Finishing the wizard starts MainActivity and leaves Owner as the active profile.
        assertEquals("Owner", ProfileManager.getInstance().getActiveProfile().blockingFirst().name);

        // started again, straight to the profiles
        assertEquals(MainActivity.class.getName(), started(launch(new Intent(wizard, SwitchMeMainActivity.class))));
    }

    @Test
    public void goingToTheShownStepKeepsTheHistory() throws Exception {
        wizard = launch(WizardActivity.createIntent(0));
        Wizard steps = wizard.findViewById(R.id.wizard);
        // Going to the page already on screen pushes nothing onto the page history.
        steps.goToStep(0);
        assertTrue(steps.getPageStack().isEmpty());
    }

    @Test
    public void noRootPageRetriesTheCheck() throws Exception {
        wizard = launch(WizardActivity.createIntent(7));
        // This page is recognised by its no-root text; pressing next checks root again and, on
        // this device tree, moves on to the profile page.
        assertTrue(shows(R.string.wizard_text_no_root));
        next();
        waitFor(() -> shows(R.string.wizard_text_profile));
    }

    @Test
    public void loadErrorPageRetriesThroughMain() throws Exception {
        wizard = launch(WizardActivity.createIntent(6));
        assertTrue(shows(R.string.wizard_text_load_error));
        next();
        // The load-error page's next retries by starting MainActivity instead of moving to another
        // wizard page.
        assertEquals(MainActivity.class.getName(), started(wizard));
    }

    @Test
    public void newerDataPageOffersTheUpdateThatOpensTheStore() throws Exception {
        wizard = launch(WizardActivity.createIntent(8));
        assertTrue(shows(R.string.wizard_text_newer));
        next();
        // Next on the newer-data page starts another activity, and its update button opens the
        // store page for this app's package.
        Activity update = follow(wizard);
        update.findViewById(R.id.updateBtn).performClick();
        Intent market = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=fennevio.apps.switchme"), market.getData());
    }
}
