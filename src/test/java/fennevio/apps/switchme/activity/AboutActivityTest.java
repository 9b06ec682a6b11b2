/*
 * Drives AboutActivity under Robolectric with the launcher's ViewSwitcher shadow, so text
 * switchers show their text. Each test launches a fresh activity. shows joins every visible text
 * and looks for a fragment, and waitFor polls it while running the main looper until the page
 * shows it. From the first page the next button leads to the app licence and the back button to
 * the licence list.
 */
package fennevio.apps.switchme.activity;

import static fennevio.apps.switchme.StartApp.launch;
import static fennevio.apps.switchme.StartApp.texts;
import static fennevio.apps.switchme.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.StartApp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The about page, the third-party licence list with each licence's page, and the app licence, from the assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ShadowViewSwitcher.class)
public class AboutActivityTest {
    private Activity about;

    @Before
    public void start() throws Exception {
        about = launch(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
    }

    private boolean shows(String text) {
        return String.join("\n", texts(about)).contains(text);
    }

    @Test
    public void showsTheAboutTextAndTheAppLicence() throws Exception {
        waitFor(() -> shows("Keeps several user profiles"));
        assertTrue(shows("SwitchMe 1.0 (1)"));
        assertTrue(shows("© Fennevio"));

        about.findViewById(R.id.wizardNextButton).performClick();
        waitFor(() -> shows("without warranty of any kind"));
    }

    @Test
    public void listsTheLicencesAndOpensTheOneTapped() throws Exception {
        // The back button on the first page opens the licence list.
        about.findViewById(R.id.wizardBackButton).performClick();
        ListView list = about.findViewById(R.id.licenseList);
        waitFor(() -> list.isShown() && list.getAdapter() != null);
        String[] files = about.getAssets().list("about/licenses");
        // The list is expected in sorted file order, with one row per file in about/licenses. So
        // files[0] names the first row, and files[1] is the licence opened by tapping position 1.
        Arrays.sort(files);
        assertEquals(files.length, list.getAdapter().getCount());
        assertTrue(shows(files[0].replace(".txt", "")));

        shadowOf(list).performItemClick(1);
        String licence = IOUtils.toString(about.getAssets().open("about/licenses/" + files[1]), StandardCharsets.UTF_8);
        // The licence's first 40 characters are enough to prove its page is shown; the licence
        // file must hold at least that many.
        waitFor(() -> shows(licence.substring(0, 40)));
    }
}
