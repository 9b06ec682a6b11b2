/*
 * Shows the settings screen for one profile, passed in through the fragment arguments, where the
 * user can toggle its admin flag, change its password, rename, clone or delete it. When the view
 * is created, loadProfile fetches the active profile, and updateControls then enables each action
 * from the active profile's admin flag and from whether it is the profile shown. A click opens a
 * dialog fragment with this fragment as target and a request code. onActivityResult matches that
 * code, changes the in-memory profile and saves it through ProfileManager observables observed on
 * the main thread. A progress dialog covers each save, and after a make-admin or rename save
 * reloadProfiles refreshes the profile and the sibling fragments.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.Observer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.WizardActivity;
import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.exceptions.ImportException;
import fennevio.apps.switchme.exceptions.PasswordException;
import fennevio.apps.switchme.exceptions.ShortcutException;
import fennevio.apps.switchme.exceptions.SwitchMeRuntimeException;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;

import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;
import tiny.lib.misc.annotations.PreferenceKey;
import tiny.lib.misc.annotations.PreferenceXml;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.misc.app.ExPreferenceFragment;

@PreferenceXml(value = "R.xml.settings_profile")
public class ProfilePreferencesFragment extends ExPreferenceFragment {
    /**
     * onPreferenceClick compares these five preference fields by reference to pick the action.
     */
    @PreferenceKey(key = "R.string.cfg_make_admin", listen = true)
    CheckBoxPreference make_admin;
    @PreferenceKey(key = "R.string.cfg_change_password", listen = true)
    Preference change_password;
    @PreferenceKey(key = "R.string.cfg_rename", listen = true)
    Preference rename;
    @PreferenceKey(key = "R.string.cfg_clone", listen = true)
    Preference clone;
    @PreferenceKey(key = "R.string.cfg_delete", listen = true)
    Preference delete;

    /**
     * Set by showProgress and cleared by hideProgress; the field holds one reference, so a second
     * showProgress before hideProgress replaces it.
     */
    ProgressDialogFragment progressDialog;

    /**
     * The profile this screen edits, read from the arguments in onCreate. Rename and make-admin
     * change its fields before saving, changePassword re-reads it from the arguments, and
     * reloadProfiles swaps it for the matching instance from the loaded list.
     */
    private Profile profile;
    /**
     * The currently active profile. It stays null until loadProfile's onNext callback runs, and
     * updateControls depends on it being set.
     */
    private Profile activeProfile;
    /**
     * Admin flag of the active profile, set in loadProfile's onNext. It is false until then, so
     * changePassword and updateMakeAdminState treat the user as a non-admin before the first load.
     */
    public boolean adminFlag = false;


    /**
     * Stores the profile under "switchme_profile", the key that onCreate, changePassword and
     * reloadProfiles use, so the profile comes back with the arguments bundle when the fragment is
     * re-created.
     */
    public static ProfilePreferencesFragment newInstance(Profile profile) {
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        ProfilePreferencesFragment fragment = new ProfilePreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = (Profile) getArguments().get("switchme_profile");
    }

    @Override
    protected void onCreatePreferences() {
        super.onCreatePreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view creation starts a fresh load, so the controls are set only after the view and
        // its preferences exist.
        loadProfile();
    }

    /**
     * Fetches the active profile. onNext records it together with its admin flag, and only after that
     * does onComplete post updateControls. Reordering these steps would let updateControls read a null
     * activeProfile.
     */
    private void loadProfile() {
        ProfileManager.getInstance().getActiveProfile()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                    }

                    @Override
                    public void onNext(Object o) {
                        // Each emission overwrites both fields, so the last profile emitted
                        // decides the controls.
                        Profile profile = (Profile) o;
                        activeProfile = profile;
                        adminFlag = profile.admin;
                    }

                    // An error leaves activeProfile, adminFlag and the controls as they were,
                    // because updateControls is only reached through onComplete.
                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        // updateControls is queued on the UI thread instead of being called
                        // inline.
                        UiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                updateControls(adminFlag);
                            }
                        });
                    }
                });
    }

    /**
     * isAdmin is the active profile's admin flag. Only an admin may rename, clone or delete. A non-admin
     * may change a password only for the profile that is currently active. The make_admin enabling
     * set on the first line is overridden by updateMakeAdminState at the end.
     */
    private void updateControls(boolean isAdmin) {
        make_admin.setEnabled(isAdmin);
        // The check mirrors the shown profile's own flag, while enabling depends on the active
        // profile.
        if (profile.admin) {
            make_admin.setChecked(true);
        } else {
            make_admin.setChecked(false);
        }
        // Example: a non-admin active profile A viewing A gets the action enabled, while viewing
        // profile B gets it disabled. An admin gets it enabled for either.
        if (activeProfile.hasSameId(profile) || isAdmin) {
            change_password.setEnabled(true);
        } else {
            change_password.setEnabled(false);
        }

        rename.setEnabled(isAdmin);
        clone.setEnabled(isAdmin);
        delete.setEnabled(isAdmin);
        updateMakeAdminState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * An admin may toggle the flag of any other profile but not of the active profile itself, and
     * for a non-admin the control is disabled. Example: admin A viewing A gives disabled, admin A
     * viewing B gives enabled, non-admin A viewing anything gives disabled.
     */
    private void updateMakeAdminState() {
        if (adminFlag) {
            if (profile.hasSameId(activeProfile)) {
                make_admin.setEnabled(false);
            } else {
                make_admin.setEnabled(true);
            }
        } else {
            make_admin.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        // Accepts every change without acting on it, because the actions run from clicks.
        return true;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Only one branch matches a given preference, and the result of super is returned in every
        // case.
        if (preference == make_admin) {
            showMakeAdminDialog();
        } else if (preference == change_password) {
            changePassword();
        } else if (preference == rename) {
            showRenameDialog();
        } else if (preference == clone) {
            cloneProfile(profile);
        } else if (preference == delete) {
            deleteProfile();
        }
        return super.onPreferenceClick(preference);
    }

    private void showRenameDialog() {
        // Passes the current name as the dialog's message text. Request code 7 brings the result
        // back to the rename branch of onActivityResult.
        RenameDialogFragment d = RenameDialogFragment.newInstance(getString(R.string.title_rename), profile,
                profile.name);
        d.setTargetFragment(this, 7);
        d.show(getActivity().getSupportFragmentManager(), "RenameDialog");
    }

    private void changePassword() {
        // Re-reads the profile from the arguments, which reloadProfiles keeps updated, before
        // choosing a path.
        profile = (Profile) getArguments().get("switchme_profile");
        // An admin goes straight to the password dialog. A non-admin of a locked profile must
        // first pass the lock check, whose OK result under code 4 then opens the password dialog.
        if (adminFlag) {
            showPasswordDialog();
        } else if (profile.isLocked()) {
            askPassword();
        } else {
            showPasswordDialog();
        }
    }

    private void askPassword() {
        AskPasswordBaseFragment askPasswordFragment;
        // A profile that uses only a pattern gets the pattern prompt, and any other profile gets
        // the password prompt.
        if (profile.usesPatternOnly()) {
            askPasswordFragment = AskPatternFragment.newInstance(profile);
        } else {
            askPasswordFragment = AskPasswordFragment.newInstance(profile);
        }
        askPasswordFragment.setTargetFragment(this, 4);
        askPasswordFragment.show(getFragmentManager(), "ask");
    }

    private void dismissDialog() {
        // getFragmentManager is null while detached, and then nothing happens. Otherwise the back
        // stack is popped only when an added fragment sits in container_dialog.
        if (getFragmentManager() != null) {
            final ExFragment f = (ExFragment) getFragmentManager().findFragmentById(R.id.container_dialog);
            if (f != null && f.isAdded()) {
                getFragmentManager().popBackStack();
            }
        }
    }

    private void showPasswordDialog() {
        // Closes any dialog in the container first. The result returns under request code 5.
        dismissDialog();
        final PasswordDialogFragment d = PasswordDialogFragment.newInstance(profile);
        d.setTargetFragment(this, 5);
        d.show(getFragmentManager(), "change_password");
    }

    private void showMakeAdminDialog() {
        // The title follows the current flag, so an admin profile is offered the make-non-admin
        // title. The result returns under code 3.
        String title = profile.admin ? getString(R.string.dialog_title_make_non_admin) : getString(R.string.dialog_title_make_admin);
        final ProfileDialogFragment d = ProfileDialogFragment.newInstance(title, profile, profile.name);
        d.setTargetFragment(this, 3);
        d.show(getActivity().getSupportFragmentManager(), "MakeAdminDialog");
    }

    private void cloneProfile(final Profile profile) {
        // Re-fetches the active profile instead of using adminFlag. Only an admin gets the create
        // dialog in clone mode (false, true, profile), and its result returns under code 1.
        ProfileManager.getInstance().getActiveProfile()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                    }

                    @Override
                    public void onNext(Object o) {
                        Profile active = (Profile) o;
                        if (active.admin) {
                            final CreateProfileDialogFragment f = CreateProfileDialogFragment.newInstance(false, true, profile);
                            f.setTargetFragment(ProfilePreferencesFragment.this, 1);
                            f.show(getActivity().getSupportFragmentManager(), "CreateProfileDialog");
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Logger.error("ProfilePreferencesFragment", "not have first profile");
                        // An IndexOutOfBoundsException from the lookup opens the create dialog for
                        // a first profile (true, true, null), also under code 1. Any other error
                        // is only logged.
                        if (e instanceof IndexOutOfBoundsException) {

                            final CreateProfileDialogFragment f = CreateProfileDialogFragment.newInstance(true, true, null);
                            f.setTargetFragment(ProfilePreferencesFragment.this, 1);
                            f.show(getActivity().getSupportFragmentManager(), "CreateProfileDialog");
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Completion refreshes whether make_admin is enabled for the current
                        // adminFlag.
                        updateMakeAdminState();
                    }
                });
    }

    public void deleteProfile() {
        // Asks for confirmation first; the removal itself runs in the code 2 branch of
        // onActivityResult.
        final ProfileDialogFragment d = ProfileDialogFragment.newInstance(getString(R.string.dialog_title_delete), profile, profile.name);
        d.setTargetFragment(this, 2);
        d.show(getActivity().getSupportFragmentManager(), "DeleteProfileDialog");
    }

    private void showProgress() {
        progressDialog = ShortcutHelper.showProgress(getActivity().getSupportFragmentManager(), this);
    }

    private void hideProgress() {
        // The null check makes a second call, or a call with no progress shown, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code leads back to the dialog that set it: 1 create or clone, 2 delete, 3
        // make admin, 4 lock check, 5 password change, 7 rename.
        switch (requestCode) {
            case 4:
                // Only a passed check opens the password dialog; any other result ends here.
                if (resultCode == Activity.RESULT_OK) {
                    showPasswordDialog();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    showProgress();

                    final Observer okListener = new Observer() {
                        @Override
                        public void onNext(Object completed) {
                        }


                        @Override
                        public void onComplete() {
                            hideProgress();
                            Toast.makeText(getActivity(), getString(R.string.message_complete_make_admin),
                                    Toast.LENGTH_SHORT).show();

                            // After the save, profiles are reloaded and loadProfile re-runs
                            // updateControls so the controls reflect the new flag.
                            reloadProfiles();
                            loadProfile();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            // The flag was not saved: it flips back, and the reload resets the
                            // check to it.
                            profile.admin = !profile.admin;
                            loadProfile();
                            if (e instanceof ShortcutException) {
                                // A ShortcutException starts WizardActivity instead of showing the
                                // error toast.
                                startActivity(WizardActivity.createIntent(8));
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_message_make_admin),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }


                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                        }
                    };

                    // The flag is flipped before the flush so that the saved profile carries the
                    // new value. Example: admin false becomes true and is written; if the save
                    // fails, onError flips it back to false.
                    profile.admin = !profile.admin;
                    ProfileManager.getInstance().flushProfileVersioned(profile, getActivity())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(okListener);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // On cancel, loadProfile re-runs updateControls, which sets the checkbox back
                    // from profile.admin.
                    loadProfile();
                }
                break;
            case 5:
                // This branch does not read resultCode; it shows the completion toast and logs.
                Toast.makeText(getActivity(), getString(R.string.message_complete_change_password), Toast.LENGTH_SHORT).show();
                Logger.debug("ProfilePreferencesFragment", "CODE_CHANGE_PASSWORD");
                break;
            case 7:
                Logger.debug("ProfilePreferencesFragment", "CODE_RENAME");
                if (resultCode == Activity.RESULT_OK) {
                    // RenameDialogFragment sets "profile_name" only for a non-empty input. oldName
                    // is kept so that onError can restore it.
                    final String newName = data.getExtras().getString("profile_name");
                    final String oldName = profile.name;
                    showProgress();

                    final Observer okListener = new Observer() {
                        @Override
                        public void onNext(Object completed) {
                        }

                        @Override
                        public void onComplete() {
                            Toast.makeText(getActivity(), getString(R.string.message_complete_change_rename),
                                    Toast.LENGTH_SHORT).show();

                            // reloadProfiles passes the renamed profile to the other fragments
                            // before the progress dialog is closed.
                            reloadProfiles();
                            hideProgress();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            // The name was not saved, so the in-memory profile gets its old one back.
                            profile.name = oldName;
                            if (e instanceof ShortcutException) {
                                startActivity(WizardActivity.createIntent(8));
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_message_rename),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }


                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                        }
                    };

                    // The name is set before the flush so that the saved profile carries it.
                    profile.name = newName;
                    ProfileManager.getInstance().flushProfileVersioned(profile, getActivity())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(okListener);

                }
                break;


            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    final Observer okListener = new Observer() {
                        @Override
                        public void onNext(Object completed) {
                        }

                        @Override
                        public void onComplete() {
                            Logger.debug("ProfilePreferencesFragment", "onCompleted Delete");
                            Toast.makeText(getActivity(),
                                    getString(R.string.message_complete_delete),
                                    Toast.LENGTH_SHORT).show();
                            hideProgress();


                            // After a successful delete, onBackPressed leaves this screen for the
                            // removed profile.
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            // Each exception type gets its own message, and any other error gets
                            // the generic delete message.
                            if (e instanceof ImportException) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.error_message_delete_active_profile),
                                        Toast.LENGTH_SHORT).show();
                            } else if (e instanceof PasswordException) {
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.error_message_delete_profile_null_active),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(),
                                        getString(R.string.error_message_delete_profile),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }


                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                        }
                    };

                    // The progress dialog is shown before subscribing, so that the hideProgress
                    // call in both callbacks has something to close.
                    showProgress();
                    ProfileManager.getInstance().removeProfile(profile)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(okListener);

                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Defaults when an extra is missing: the profile is treated as a first
                    // profile, clone is false and admin is true.
                    String profileName = data.getExtras().getString("profile_name");
                    boolean isFirstProfile = data.getBooleanExtra("profile_first", true);
                    boolean cloneFlag = data.getBooleanExtra("profile_clone", false);
                    // This local adminFlag shadows the field and is used only for createProfile.
                    boolean adminFlag = data.getBooleanExtra("profile_admin", true);
                    Profile profileParcel = (Profile) data.getExtras().get("switchme_profile");
                    // A null or empty name shows the bad-name toast, and nothing is saved and no
                    // progress is shown.
                    if ((profileName != null) && (profileName.length() > 0)) {
                        showProgress();
                        // A first profile goes through createFirstProfile(name). Anything else goes
                        // through createProfile with the clone and admin flags and the source
                        // profile.
                        if (isFirstProfile) {
                            final Observer okFirstProfileListener = new Observer() {
                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable subscription) {
                                }

                                @Override
                                public void onNext(Object profile) {
                                }

                                @Override
                                public void onComplete() {
                                    Logger.debug("ProfilePreferencesFragment",
                                            "onCompleted create first profile");
                                    hideProgress();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    hideProgress();
                                    Toast.makeText(getActivity(),
                                            getString(R.string.dialog_create_error_first_profile),
                                            Toast.LENGTH_SHORT).show();
                                }
                            };

                            ProfileManager.getInstance().createFirstProfile(profileName)
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(okFirstProfileListener);

                        } else {
                            final Observer okCommonProfileListener = new Observer() {
                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                                }

                                @Override
                                public void onNext(Object profile) {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    hideProgress();
                                    String message = getString(R.string.dialog_create_error_profile);
                                    // A SwitchMeRuntimeException has its own message shown as is,
                                    // in a long toast; any other error shows the generic create
                                    // error.
                                    if (e instanceof SwitchMeRuntimeException) {
                                        message = e.getMessage();
                                    }

                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onComplete() {
                                    Logger.debug("ProfilePreferencesFragment",
                                            "onCompleted Clone");
                                    hideProgress();
                                }
                            };

                            ProfileManager.getInstance().createProfile(profileName, cloneFlag, adminFlag, profileParcel)
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(okCommonProfileListener);
                        }

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.create_dialog_bad_name), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Load errors and completion are ignored; only onNext acts on the list.
     */
    public void reloadProfiles() {
        final Observer okListener = new Observer() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object o) {
                onProfilesLoaded((List<Profile>) o);
            }

            private void onProfilesLoaded(List<Profile> profileList) {
                // Writes the current in-memory profile into the arguments before searching, so
                // changePassword reads it even when no id matches.
                getArguments().putParcelable("switchme_profile", profile);

                // For each list entry with the same id, the added ProfileInfoPreferenceFragment
                // instances are rebound to the in-memory profile and each DetailsFragment gets its
                // field set. The field then switches to the list's instance. An empty list or no
                // match leaves the field unchanged.
                for (int i = 0; i < profileList.size(); i++) {
                    if (profile.getId().equals(profileList.get(i).getId())) {
                        for (Fragment fragment : getFragmentManager().getFragments()) {
                            if (fragment instanceof ProfileInfoPreferenceFragment) {
                                if (fragment.isAdded()) {
                                    ((ProfileInfoPreferenceFragment) fragment).bindProfile(profile);
                                }
                            } else if (fragment instanceof DetailsFragment) {
                                ((DetailsFragment) fragment).profile = profile;
                            }
                        }
                        // From here on profile refers to the loaded object, while the arguments
                        // keep the one written above.
                        profile = profileList.get(i);
                    }
                }
            }

        };
        ProfileManager.getInstance().getProfiles()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(okListener);
    }
}
