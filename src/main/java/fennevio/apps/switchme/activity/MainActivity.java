/*
 * The app's main screen. On every creation it enables ads, requests storage permissions while
 * ignoring the result, and broadcasts a config change. When started with a "profile_id" extra, it
 * loads the profiles, remembers the matching one, and opens DetailsActivity once the profile
 * stream completes. The menu leads to settings, about, an ad-removal purchase, and logout, which
 * hands control to the lock screen. The remove-ads item shows only while the app is not unlocked,
 * and an ADS_RE_ENABLE_EVENT refreshes the menu.
 */
package fennevio.apps.switchme.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.base.RootedActivity;
import fennevio.apps.switchme.components.SwitchMeService;
import fennevio.apps.switchme.profile.PermissionHelper;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;

import java.util.List;

import tiny.lib.misc.annotations.Layout;
import tiny.lib.misc.util.EventTracker;
import tiny.lib.misc.util.IntentFactory;
import tiny.lib.log.Logger;

@Layout("R.layout.activity_main")
public class MainActivity extends RootedActivity implements AskPasswordBaseFragment.Callback, EventTracker.Listener {

    /**
     * Stays null when no profile matches the id. DetailsActivity then receives a null profile and
     * no id, so it finishes with its toast.
     */
    Profile selectedProfile;

    @Override
    protected void onAdsReady() {
        super.onAdsReady();

        // Loaded with no callback, so nothing is shown here; only the back press shows an exit ad.
        getAdInjector().loadInterstitial(this, null);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAdsEnabled(true);
        PermissionHelper.requestPermissionsWithCallback(
                this, new PermissionHelper.ResultCallback() {
                    @Override
                    public void onResult(final boolean res) {
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        SwitchMeService.broadcastConfigChanged();

        if (getIntentExtras() != null) {
            final String profileId = getIntentExtras().getString("profile_id");

            if (profileId != null) {
                // Details open in onComplete, after every emission has been seen. Errors are
                // swallowed, so a failed load never opens the details screen.
                ProfileManager.getInstance().getProfiles().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                            @Override
                            public void onNext(final Object o) {
                                selectProfile((List<Profile>) o);
                            }

                            public void selectProfile(List<Profile> profiles) {
                                // No break here: with duplicate ids, the last matching profile
                                // wins.
                                for (final Profile p : profiles) {
                                    if (p.id.equals(profileId)) {
                                        selectedProfile = p;
                                    }
                                }
                            }

                            @Override
                            public void onError(final Throwable e) {

                            }

                            @Override
                            public void onSubscribe(final Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                openDetails();
                            }
                        });
            }
        }
    }

    private void openDetails() {
        final Intent details = new Intent(this, DetailsActivity.class);
        details.putExtra("switchme_profile", selectedProfile);
        startActivity(details);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A null check is needed because the inflated menu may lack the item.
        final MenuItem item = menu.findItem(R.id.action_remove_ads);
        if (item != null) {
            item.setVisible(!AppSettings.isUnlocked());
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int reqCode, final int res, final Intent data) {
        super.onActivityResult(reqCode, res, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Request code 240 is passed, but onActivityResult only delegates to the base class.
            startActivityForResult(new Intent(this, SettingsActivity.class), 240);
            return true;
        } else if (id == R.id.action_about) {
            startActivity(IntentFactory.createIntent(AboutActivity.class));
            return true;
        } else if (id == R.id.action_remove_ads) {
            try {
                // Purchase failures are swallowed, so the tap simply does nothing.
                AppSettings.purchase2(this);
            } catch (final Exception e) {
                // ignored
            }
            return true;
        } else if (id == R.id.action_logout) {
            // Ads are disabled before logout. The main screen finishes only when the overlay
            // permission is already granted; otherwise it stays behind the permission dialog. The
            // lock screen opens with dimStatusBar set to true.
            setAdsEnabled(false);
            if (LockScreen.checkOverlayPermission(this)) {
                LockScreen.start(this, false, false, true);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onProfileUnlocked(final Profile p) {
        ShortcutHelper.startSwitch(this, p, false);
    }

    @Override
    public void onBackPressed() {
        // The exit ad is requested before the default back handling closes the activity.
        if (getAdsEnabled()) {
            Logger.log("A", "alt back");
            getAdInjector().showDefaultExitAd(this);
        }
        super.onBackPressed();
    }

    @Override
    public void onEvent(final String event, final Object... args) {
        if ("ADS_RE_ENABLE_EVENT".equals(event)) {
            supportInvalidateOptionsMenu();
        }
    }

}
