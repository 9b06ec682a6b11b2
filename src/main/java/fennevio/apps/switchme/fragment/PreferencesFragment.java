/*
 * Builds the app's settings screen from annotated preference fields and answers their changes and
 * clicks in onPreferenceChange and onPreferenceClick. When the preferences are created it drops
 * the consent-reset entry when needed and loads the active profile: an admin profile gains a wipe
 * entry and any other drops the advanced category. Completing that load then reads the profile
 * props to set the fast-switch box. The progressDialog field is shared by the wipe and the props
 * load. The EventBus registration held from onStart to onStop lets onProStateChanged finish an
 * instant-switch purchase that instantSwitchPending marks.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Toast;

import kotlin.Unit;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import fennevio.apps.switchme.PurchaseStateChangeEvent;
import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.LockSettingsActivity;
import fennevio.apps.switchme.base.RootedActivity;
import fennevio.apps.switchme.components.SwitchMeService;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileProps;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ShortcutHelper;

import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferenceResource;
import tiny.lib.misc.annotations.EventReceiver;
import tiny.lib.misc.app.ExPreferenceFragment;
import tiny.lib.misc.util.IntentFactory;

@PreferenceResource(xml = "R.xml.settings_activity", name = "switchme")
public class PreferencesFragment extends ExPreferenceFragment {

	/**
	 * Toggling writes the new state into the profile props through the fast-switch branch of
	 * onPreferenceChange, not through this screen's own storage.
	 */
	@PreferenceField(key = "R.string.cfg_use_fast_switching", onChange = true)
	CheckBoxPreference fastSwitchPref;

	@PreferenceField(key = "R.string.cfg_notification", onChange = true)
	CheckBoxPreference notifyPref;

	/**
	 * Turning this on while the app is not unlocked is refused and a purchase dialog is offered
	 * instead.
	 */
	@PreferenceField(key = "R.string.cfg_switch_immediately", onChange = true)
	CheckBoxPreference switchInstant;

	@PreferenceField(key = "R.string.cfg_virt_lock_screen", onClick = true)
	Preference lockScreenPref;

	@PreferenceField(key = "R.string.cfg_virt_crowdin_page", onClick = true)
	Preference crowdInPref;

	/**
	 * Holds the wipe entry added for an admin profile. For any other result of the profile load
	 * the whole category is removed from the screen.
	 */
	@PreferenceField(key = "R.string.cfg_virt_advanced")
	PreferenceCategory advancedCat;

    @PreferenceField(key = "R.string.cfg_virt_feedback_category")
    PreferenceCategory feedbackCat;

    /**
     * Sits in feedbackCat, which is the category it is removed from.
     */
    @PreferenceField(key = "R.string.cfg_virt_reset_consent", onClick = true)
    Preference resetConsentPref;

	/**
	 * Null while no dialog is shown, which makes hideProgress harmless when called again.
	 */
	ProgressDialogFragment progressDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Set when the user accepts the purchase offered by the instant-switch dialog.
     * onProStateChanged reads it to decide whether to tick switchInstant.
     */
    private boolean instantSwitchPending = false;

	/**
	 * Asks for confirmation and, on the positive button, starts the wipe. The progress dialog
	 * stays up until the wipe reports completion or error, and each outcome ends with its own
	 * toast.
	 */
	private void confirmWipe() {
		tiny.lib.misc.app.Dialogs.create(R.string.remove, R.string.msg_are_you_sure,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Both lock settings are cleared before the wipe starts, so they stay
                            // off even if the wipe then fails.
                            AppSettings.setAlwaysLock(false);
                            AppSettings.setLockOnBoot(false);
                            showProgress();
							// Results come back on the main thread because the callbacks dismiss
							// the dialog and show toasts. The Boolean from onNext is ignored: only
							// completion versus error picks the message.
							ProfileManager.getInstance().wipeAll()
									.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
									.subscribe(new Observer<Boolean>() {

										@Override
										public void onComplete() {
											hideProgress();
											new Intent().putExtra("WIPE_ALL",
													true);
											Toast.makeText(getActivity(),
													R.string.msg_data_wiped,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(Throwable e) {
											hideProgress();

											Toast.makeText(
													getActivity(),
													R.string.msg_data_wiped_error,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onNext(Boolean value) {
										}

										@Override
										public void onSubscribe(Disposable d) {
										}
									});
						}
					}

				}, new int[]{R.string.ok, R.string.cancel}).show();
	}

	private void showProgress() {
		progressDialog = ShortcutHelper.showProgress(getActivity()
		        .getSupportFragmentManager(), this);
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void loadSystemProps() {
		showProgress();
		ProfileManager
				.getInstance()
				.getProps()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<ProfileProps>() {
					@Override
					public void onNext(ProfileProps props) {
						// setChecked from code does not call the change listener, so syncing the
						// box here does not write the props back.
						fastSwitchPref.setChecked(props.fastSwitch);
					}

					@Override
					public void onComplete() {
						hideProgress();
					}

					@Override
					public void onSubscribe(Disposable d) {
					}

					@Override
					public void onError(Throwable e) {
						// On failure the box keeps whatever state it had. The user sees a toast
						// and the error is logged.
						hideProgress();
						Logger.error("Failed to get system props!", e);
						Toast.makeText(getActivity(),
								R.string.msg_bad_get_props, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Returns true for every preference, whether or not it matched one of the branches.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == crowdInPref) {
			// Exceptions from starting the view intent, such as no app able to open it, are
			// swallowed.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setData(Uri
								.parse("https://crowdin.com/project/switchme")));
			} catch (Exception e) {
			}
		} else if (preference == lockScreenPref) {
			startActivity(IntentFactory.forClass(LockSettingsActivity.class));
		} else if (preference == resetConsentPref) {
            // Casts the host to RootedActivity. Resetting the consent info and then calling
            // resolveConsent makes the consent question come back, and the callback ignores its
            // result.
            RootedActivity activity = (RootedActivity)getActivity();
            ConsentInformation info = ConsentInformation.getInstance(activity);
            info.reset();
            activity.resolveConsent(new kotlin.jvm.functions.Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean aBoolean) {
                    return null;
                }
            });
        }

		return true;
	}

	@Override
	public void onStop() {
		// Broadcasts a config change on each stop, before leaving the bus joined in onStart.
		super.onStop();
		SwitchMeService.broadcastConfigChanged();
		try {
            common.app.locator.ServiceLocator.getInstance().get(EventBus.class).unregister(this);
        }
        catch(Exception e) {

        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the notification entry on every resume, not only when the preferences are
        // created.
        updateNotifyPref();
    }

    @Override
	public void onStart() {
		super.onStart();
        try {
            common.app.locator.ServiceLocator.getInstance().get(EventBus.class).register(this);
        }
        catch(Exception e) {

        }
	}

	@Override
	protected void onPreferencesCreated() {
		super.onPreferencesCreated();

        final ConsentInformation info = ConsentInformation.getInstance(getActivity());
        ConsentStatus status = ConsentInformation.getInstance(getActivity()).getConsentStatus();

        // The reset entry stays only when info.isRequestLocationInEeaOrUnknown() holds and the status is not UNKNOWN. Otherwise
        // it is removed.
        if(!(info.isRequestLocationInEeaOrUnknown() && status != ConsentStatus.UNKNOWN)) {
            feedbackCat.removePreference(resetConsentPref);
        }

		ProfileManager
				.getInstance()
				.getActiveProfile()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<Profile>() {

					@Override
					public void onNext(Profile value) {
						onProfileLoaded(value);
					}

					void onProfileLoaded(Profile value) {
						// A null profile takes the else branch, the same as a non-admin one.
						if (value != null && value.admin) {
							Preference newPreference = new Preference(
									getActivity());
							// Not persistent, so clicking it stores no preference value.
							newPreference.setPersistent(false);
							newPreference
									.setTitle(R.string.title_wipe_profiles);
							newPreference
									.setSummary(R.string.summary_wipe_data);
							newPreference
									.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

										@Override
										public boolean onPreferenceClick(
												Preference preference) {
											confirmWipe();
											return false;
										}
									});
							advancedCat.addPreference(newPreference);
						} else {
							// Removes the category from the root, taking every entry it holds with
							// it.
							getPreferenceRoot().removePreference(advancedCat);
						}
					}

					@Override
					public void onComplete() {
						// Props load only from this callback. The onError(Throwable) handler below is
						// empty, so a failed profile load leaves fastSwitchPref unsynced.
						loadSystemProps();
					}

					@Override
					public void onSubscribe(Disposable d) {
					}

					@Override
					public void onError(Throwable e) {
					}
				});
        // Also runs on each resume. Calling it here sets the entry right away, without waiting for
        // the profile load.
        updateNotifyPref();
	}

    /**
     * Mirrors the notification setting and disables the box while the lock is on. For example,
     * with the lock on the box is greyed out and its summary gets the cannot-disable text
     * appended. With the lock off it shows the plain summary. Any exception is logged.
     */
    private void updateNotifyPref() {
        try {
            notifyPref.setChecked(AppSettings.isNotificationEnabled());
            notifyPref.setEnabled(!AppSettings.isLockEnabled());
            if(AppSettings.isLockEnabled()) {
                notifyPref.setSummary(getString(R.string.summary_persistent_notitfication) + " " + getString(R.string.notify_pref_summary_cant_disabled));
            }
            else
                notifyPref.setSummary(R.string.summary_persistent_notitfication);
        }
        catch(Exception e) {
            Logger.logException("SettingsActivity", e, new Object[0]);
        }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, final Object value) {

        // Reads the current props, sets fastSwitch to the new value and flushes them. The config
        // broadcast runs when the read completes, and the flush result is not observed.
        if(preference == fastSwitchPref) {
			ProfileManager
					.getInstance()
					.getProps()
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new Observer<ProfileProps>() {

						@Override
						public void onNext(ProfileProps props) {
							applyProps(props);
						}

						@Override
						public void onComplete() {
							SwitchMeService.broadcastConfigChanged();
						}

						@Override
						public void onSubscribe(Disposable d) {
						}

						@Override
						public void onError(Throwable e) {
						}

						void applyProps(ProfileProps props) {
							if (props != null) {
								// value is the Boolean new state that the CheckBoxPreference
								// passes in.
								props.fastSwitch = (Boolean) value;
								ProfileManager.getInstance()
										.flushProps(props)
										.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
							}
						}
					});
		}
        else {
            // Unlocked, or unticking, accepts the change. Ticking while locked shows the purchase
            // dialog and returns false, so the box stays unticked. For example, locked with value
            // true leads to the dialog and false, while locked with value false returns true.
            if(preference == switchInstant) {
                if(AppSettings.isUnlocked())
                    return true;
                boolean checked = (value != null) ? (Boolean) value: false;
                if(checked) {
                    tiny.lib.misc.app.Dialogs.create(R.string.title_pro_features, R.string.message_pro_feature, true, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                // Set before the purchase starts so that the later purchase event
                                // can tick the box.
                                instantSwitchPending = true;
                                AppSettings.purchase2(getActivity());
                            }
                        }
                    }, new int[]{R.string.yes, R.string.no}).show();
                    return false;
                }
                return true;
            }
		    // The posted broadcast runs after this method returns true, so the preference has
		    // already stored the new value by then.
		    UiThread.postDelayed(new Runnable() {
				@Override
				public void run() {
                    SwitchMeService.broadcastConfigChanged();
				}
			}, 200);
        }
		// Accepts the change for fast switching and for every entry other than switchInstant.
		return true;

	}

    /**
     * Runs on the main thread. It ticks the box only when a purchase was started from the
     * instant-switch dialog and the app is now unlocked. setChecked skips onPreferenceChange, so
     * the dialog does not come back.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    @EventReceiver
    public void onProStateChanged(PurchaseStateChangeEvent evt) {
        if(instantSwitchPending && AppSettings.isUnlocked()) {
            switchInstant.setChecked(true);
        }
    }

}
