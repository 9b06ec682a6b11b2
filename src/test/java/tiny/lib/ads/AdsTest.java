/*
 * Runs the ad layer under Robolectric, idling the main looper by hand so posted consent and ad
 * work runs, then reading results from the view tree and the latest dialogs. Before each test,
 * setUp moves the shadow clock past the rooted injector's configured timeout, clears the consent
 * status kept by BaseActivity, and takes the consent singleton. Five tests drive whole screens:
 * consent form, bottom banner, details interstitial, exit ad on back, and consent reset from
 * settings. The last three build AdInjector or AdContainer directly over StartAppAdProvider to
 * check click reporting, reloading after a show, and retries after detaching.
 */
package tiny.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import common.app.locator.ServiceLocator;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.RootMode;
import fennevio.apps.switchme.activity.DetailsActivity;
import fennevio.apps.switchme.activity.MainActivity;
import fennevio.apps.switchme.activity.SettingsActivity;
import fennevio.apps.switchme.base.BaseActivity;
import fennevio.apps.switchme.base.RootedActivity;
import fennevio.apps.switchme.fragment.PreferencesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import tiny.lib.ads.startapp.StartAppAdProvider;
import tiny.lib.misc.annotations.Layout;

/**
 * Consent, banner, interstitial and exit ad as the screens drive them, over the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** A plain screen on BaseActivity: its content is one FrameLayout. */
    @Layout("R.layout.activity_update")
    public static class PlainScreen extends RootedActivity {
    }

    /**
     * Tests set its status before building a screen or read it afterwards.
     */
    private ConsentInformation consent;

    @Before
    public void setUp() {
        // The injector App registers for rooted screens; its first interstitial waits out the timeout.
        AdInjector ads = ServiceLocator.getInstance().get(AdInjector.class, RootMode.Rooted);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ads.getAdConfig().timeoutMs + 1));
        // Cleared because a status from an earlier test would otherwise decide whether the form
        // shows.
        BaseActivity.setConsentStatus(null);
        consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The placeholder banner's text, checked to be the last view under the content. */
    private static CharSequence bottomBannerText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup wrapper = (ViewGroup) content.getChildAt(0);
        // The banner is taken as the wrapper's last child and cast to AdContainer.
        AdContainer banner = (AdContainer) wrapper.getChildAt(wrapper.getChildCount() - 1);
        // Exactly two children: the screen's own layout and the banner.
        assertEquals(2, wrapper.getChildCount());
        return ((TextView) banner.getCurrentAdView()).getText();
    }

    private static CharSequence dialogText(Dialog dialog) {
        ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        // The dialog's first content child is taken as the TextView showing the ad's label.
        return ((TextView) content.getChildAt(0)).getText();
    }

    @Test
    public void storedConsentIsReusedThenBannerShowsAtBottom() {
        // A stored NON_PERSONALIZED status means no form and a banner labelled non-personalized.
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        Activity activity = Robolectric.buildActivity(PlainScreen.class).setup().get();
        idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.NON_PERSONALIZED, BaseActivity.getConsentStatus());
        assertEquals("Ad (non-personalized)", bottomBannerText(activity));
    }

    @Test
    public void unknownConsentShowsFormAndStoresChoice() {
        Activity activity = Robolectric.buildActivity(PlainScreen.class).setup().get();
        idle();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The positive button picks personalized ads, which is stored on both sides and changes
        // the banner's label.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertEquals(ConsentStatus.PERSONALIZED, BaseActivity.getConsentStatus());
        assertEquals("Ad", bottomBannerText(activity));
    }

    @Test
    public void detailsInterstitialLoadsAndShows() {
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);

        Robolectric.buildActivity(DetailsActivity.class).setup().get();
        idle();

        // DetailsActivity loads and shows its interstitial without further calls; the newest
        // dialog is that ad.
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertEquals("Ad", dialogText(interstitial));
    }

    @Test
    public void mainBackShowsExitAd() {
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Back on the main screen brings up the exit ad dialog.
        activity.onBackPressed();

        Dialog exitAd = ShadowDialog.getLatestDialog();
        assertTrue(exitAd.isShowing());
        assertEquals("Ad", dialogText(exitAd));
    }

    @Test
    public void settingsResetConsentClearsStoredStatus() {
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferencesFragment settings = (PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preferences);
        // The preference key comes from a string resource, so the lookup uses activity.getString.
        Preference reset = settings.getPreferenceRoot().findPreference(activity.getString(R.string.cfg_virt_reset_consent));
        assertNotNull(reset);

        // Called directly in place of a click; the status goes back to UNKNOWN and the consent
        // form shows again.
        settings.onPreferenceClick(reset);
        idle();

        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** An injector over one StartApp provider with interstitials on and no wait between shows. */
    private static AdInjector interstitialInjector() {
        AdInjector ads = AdInjector.create();
        // A filter accepting every format means the provider is never skipped.
        ads.setAdConfig(new AdConfig().addProvider(new StartAppAdProvider().setInterstitialEnabled(true)).setFilter(format -> true));
        return ads;
    }

    @Test
    public void shownInterstitialIsNotReportedAsClicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInjector ads = interstitialInjector();
        // A one-element array lets the anonymous callback count clicks.
        int[] clicks = {0};
        AdCallback callback = new AdCallback() {
            public void onAdLoaded() {
            }

            public void onAdFailed() {
            }

            public void onAdClosed() {
            }

            public void onAdClicked() {
                clicks[0]++;
            }
        };
        ads.loadInterstitial(activity, callback);
        idle();

        // The show succeeds and must not count as a click.
        assertTrue(ads.showInterstitial(activity, callback));
        assertEquals(0, clicks[0]);
    }

    @Test
    public void requiredInterstitialIsLoadedAgainAfterItsShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInjector ads = interstitialInjector();
        // Each round loads before showing, so the second show passes only if a load after a show
        // gives a new interstitial.
        for (int show = 0; show < 2; show++) {
            ads.loadInterstitial(activity, null);
            idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            assertTrue(ads.showInterstitialOfType(activity, null, StartAppAdProvider.class, null, null));
        }
    }

    @Test
    public void detachedContainerDropsItsPendingRetry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two providers of the same class, so failing both exhausts the banner list.
        AdConfig config = new AdConfig().addProvider(new StartAppAdProvider(), new StartAppAdProvider()).setFilter(format -> true);
        AdContainer container = new AdContainer(activity, activity, config);
        container.setBannerType(AdInjector.BannerType.Banner);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(container);
        container.showNextAd();
        // every provider fails in turn, so a retry is posted
        container.onAdFailed(config.bannerProviders.get(0));
        container.onAdFailed(config.bannerProviders.get(1));
        // Kept to compare after the two minutes run.
        View shown = container.getCurrentAdView();

        // Detaches the container, then runs two minutes of posted work, which covers any pending
        // retry.
        content.removeView(container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        // The same view means no retry swapped in a new ad after the container left the window.
        assertSame(shown, container.getCurrentAdView());
    }
}
