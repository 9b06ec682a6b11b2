/*
 * Shows the details of one profile. The profile comes either directly as a parcelable extra or,
 * failing that, by looking up a "profile_id" extra among the profiles ProfileManager emits.
 * Missing extras or an unknown id close the screen with a "profile removed" toast. showProfile
 * titles the bar and adds a DetailsFragment under the tag "details_tabs". Back presses and menu
 * selections first ask that tagged fragment to hide its tabs when it is a
 * DetailsAdditionalFragment. Unlocking a profile through the password callback starts a switch to
 * it.
 */
package fennevio.apps.switchme.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.exceptions.ProfileNotFoundException;
import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.base.RootedActivity;
import fennevio.apps.switchme.fragment.DetailsAdditionalFragment;
import fennevio.apps.switchme.fragment.DetailsFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;

import java.util.List;

import tiny.lib.ads.AdCallback;
import tiny.lib.misc.annotations.Layout;

@Layout("R.layout.activity_details")
public class DetailsActivity extends RootedActivity implements AskPasswordBaseFragment.Callback {

    @Override
    protected void onAdsReady() {
        super.onAdsReady();
        // The interstitial is shown as soon as it finishes loading, so it appears when the screen
        // opens; load failure and closing are both ignored.
        getAdInjector().loadInterstitial(this, new AdCallback() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                getAdInjector().showInterstitial(DetailsActivity.this, null);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntentExtras();
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Three fallbacks close the screen: no extras at all, a null profile with no id, or an id
        // that matches nothing. Each finishes and shows the same toast.
        if (extras != null) {
            final Profile profile = extras.getParcelable("switchme_profile");
            if (profile != null) {
                showProfile(profile, savedInstanceState);
            } else {
                final String profileId = getIntentExtras().getString("profile_id");
                if (profileId != null) {
                    // Results are delivered on the main thread because the callbacks touch the
                    // action bar, fragments and toasts. The raw Observer receives Object, so
                    // onNext casts each emission to a profile list.
                    ProfileManager.getInstance().getProfiles().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                        @Override
                        public void onNext(final Object o) {
                            showMatchingProfile((List<Profile>) o);
                        }

                        @Override
                        public void onSubscribe(final Disposable d) {
                        }

                        @Override
                        public void onError(final Throwable e) {
                            // A ProfileNotFoundException opens the wizard with argument 0; any
                            // other error opens it with argument 6. In both cases this screen
                            // stays open.
                            if (e instanceof ProfileNotFoundException) {
                                startActivity(WizardActivity.createIntent(0));
                            } else {
                                startActivity(WizardActivity.createIntent(6));
                            }
                        }

                        // Linear search by id equality: the first match is shown and the search
                        // stops. If no profile matches, the screen finishes with a toast, so a
                        // profile deleted meanwhile ends here.
                        public void showMatchingProfile(List<Profile> profiles) {
                            boolean found = false;
                            for (final Profile p : profiles) {
                                if (p.id.equals(profileId)) {
                                    showProfile(p, savedInstanceState);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                finish();
                                Toast.makeText(
                                        DetailsActivity.this,
                                        getString(R.string.toast_profile_removed),
                                        Toast.LENGTH_SHORT
                                )
                                        .show();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                } else {
                    finish();
                    Toast.makeText(
                            this,
                            getString(R.string.toast_profile_removed),
                            Toast.LENGTH_SHORT
                    )
                            .show();
                }
            }
        } else {
            finish();
            Toast.makeText(
                    this,
                    getString(R.string.toast_profile_removed),
                    Toast.LENGTH_SHORT
            )
                    .show();
        }
    }

    /**
     * Elevation 0 lets the action bar sit flush with the fragment's content below it.
     */
    private void showProfile(final Profile profile, final Bundle savedInstanceState) {
        getSupportActionBar().setTitle(profile.name);
        getSupportActionBar().setElevation(0);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After recreation the fragment manager restores the existing "details_tabs" fragment, so
        // adding it again would stack a second copy. The fragment is therefore added only on first
        // creation.
        if (savedInstanceState == null) {
            final DetailsFragment fragment = new DetailsFragment();
            final Bundle args = new Bundle();
            args.putParcelable("switchme_profile", profile);
            fragment.setArguments(args);
            ft.add(R.id.content, fragment, "details_tabs");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        updateAdditionalFragment();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a fragment under "details_tabs" that is a DetailsAdditionalFragment gets hideTabs. A
     * plain DetailsFragment, or no fragment at all, leaves things unchanged.
     */
    private void updateAdditionalFragment() {
        if (null != getSupportFragmentManager().findFragmentByTag("details_tabs") &&
                getSupportFragmentManager().findFragmentByTag("details_tabs") instanceof DetailsAdditionalFragment) {
            final DetailsAdditionalFragment fragment = (DetailsAdditionalFragment) getSupportFragmentManager()
                    .findFragmentByTag("details_tabs");
            fragment.hideTabs();
        }
    }


    @Override
    public void onBackPressed() {
        updateAdditionalFragment();
        super.onBackPressed();
    }

    /**
     * Passes false as the third argument; LockScreen passes true for the same call.
     */
    @Override
    public void onProfileUnlocked(final Profile p) {
        ShortcutHelper.startSwitch(this, p, false);
    }

    /**
     * Up closes this activity instead of navigating to a declared parent, returning to whatever
     * opened it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
