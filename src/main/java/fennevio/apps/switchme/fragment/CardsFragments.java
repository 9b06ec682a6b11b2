/*
 * Shows the user's profiles as cards in a recycler view and lets them create, clone, delete,
 * switch and make shortcuts for profiles. Every load first reads ProfileProps. If the stored app
 * version code is above the installed one, or the read fails, it opens the wizard. Otherwise it
 * zips the profile list with the active profile into the adapter, and shows the floating add menu
 * only when the active profile is admin. Create and delete go through dialog fragments that report
 * back through onActivityResult with request codes 1 and 2, and a successful operation calls
 * loadProfiles again, whose completion or failure dismisses the progress dialog shown before the
 * operation. Loads also run on each onResume and on each ProfileWrapper event.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.DetailsActivity;
import fennevio.apps.switchme.activity.WizardActivity;
import fennevio.apps.switchme.base.BaseFragment;
import fennevio.apps.switchme.base.ProfileAdapter;
import fennevio.apps.switchme.exceptions.ImportException;
import fennevio.apps.switchme.exceptions.PasswordException;
import fennevio.apps.switchme.exceptions.ProfileNotFoundException;
import fennevio.apps.switchme.exceptions.SwitchMeRuntimeException;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileProps;
import fennevio.apps.switchme.profile.ProfileWrapper;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.view.AutoFitRecyclerView;

import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.events.EventHandler;

/**
 * The fragment is the click listener for every injected view marked clickListener, and it is the
 * adapter's ProfileClickListener, which is attached in onCreate.
 */
@ContentLayout(value = R.layout.profile_fragment_cards)
public class CardsFragments extends BaseFragment implements View.OnClickListener, ProfileAdapter.ProfileClickListener
{
    @InjectView(id = R.id.recyclerView) private AutoFitRecyclerView mRecyclerView;
    /**
     * Clicks on this view reach onClick, which only collapses the floating menu for it.
     */
    @InjectView(id = R.id.profile_menu, clickListener = true) private View profile_menu;
    @InjectView(id = R.id.floating_menu_add, clickListener = true) FloatingActionButton floating_menu_add;
    @InjectView(id = R.id.floating_menu) FloatingActionsMenu floatMenu;
    /**
     * Overlay behind the floating menu. It is clickable only while the menu is expanded, so a tap
     * outside the menu reaches onClick and collapses it.
     */
    @InjectView(id = R.id.floating_menu_layout, clickListener = true) View floating_menu_layout;
    /**
     * Created once and kept across view recreation because the instance is retained.
     */
    private ProfileAdapter adapter;
    /**
     * Non-null only between showProgressDialog and hideProgressDialog.
     */
    ProgressDialogFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields when the activity is recreated, so the null check
        // below keeps the existing adapter and its items instead of building a new one.
        setRetainInstance(true);
        Logger.log("CardsFragments", "onCreate     " + savedInstanceState);
        if (this.adapter == null)
        {
            this.adapter = new ProfileAdapter(getActivity());
            this.adapter.listener = this;
        }
    }

    /**
     * Delivered on the main thread, so loadProfiles can be started here directly. The manager's
     * profiles field is reset before the reload begins.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    @EventHandler
    public void onProfileUpdate(ProfileWrapper props)
    {
        ProfileManager.getInstance().profiles = null;
        this.loadProfiles();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("CardsFragments", "onViewCreated    " + savedInstanceState);
        // A retained fragment still gets a new view hierarchy after recreation, so the kept
        // adapter must be attached to each new recycler view.
        this.mRecyclerView.setAdapter(this.adapter);
        // The overlay starts out not clickable and then follows the menu: clickable on expand, not
        // clickable on collapse.
        this.floating_menu_layout.setClickable(false);
        floatMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                floating_menu_layout.setClickable(true);
            }

            @Override
            public void onMenuCollapsed() {
                floating_menu_layout.setClickable(false);
            }
        });

        // remove menu on back key
        view.setFocusableInTouchMode(true);
        // The view must hold focus to receive key events through the listener set below.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled. Returning true consumes it, so a
                // back press with the menu open only collapses the menu. Returning false lets the
                // activity handle back as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if(floatMenu.isExpanded())
                    {
                       collapseFloatMenu();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

    }

    /**
     * Two-stage load. First ProfileProps decides between the wizard and the list. Then the profile
     * list and the active profile are fetched together. Results are observed on the main thread,
     * and every branch checks getActivity() before starting an activity, because the fragment may
     * have been detached by then.
     */
    private void loadProfiles()
    {
        ProfileManager.getInstance().getProps().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ProfileProps>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e)
            {
                if(CardsFragments.this.getActivity() != null)
                {
                    // Failing to read the props opens the wizard with code 0.
                    startActivity(WizardActivity.createIntent(0));
                }
            }

            @Override
            public void onNext(ProfileProps props)
            {
                if(CardsFragments.this.getActivity() != null)
                {
                    try
                    {
                        final PackageManager packageManager = getActivity().getPackageManager();
                        PackageInfo appInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                        // Example: stored appVersionCode 12 with installed versionCode 10 opens
                        // the wizard with code 8. Stored 10 with installed 10 or 11 goes on to
                        // load the list.
                        if(props.appVersionCode > appInfo.versionCode)
                        {
                            startActivity(WizardActivity.createIntent(8));
                        } else
                        {
                            final Observable<List<Profile>> profileObservable = ProfileManager.getInstance().getProfiles().observeOn(AndroidSchedulers.mainThread());
                            final Observable<Profile> activeProfileObservable = ProfileManager.getInstance().getActiveProfile().observeOn(AndroidSchedulers.mainThread());
                            // Sets the adapter items from both results, which arrive on the main
                            // thread, the only one where the adapter and views may be touched.
                            Observable.zip(profileObservable, activeProfileObservable, new io.reactivex.functions.BiFunction<List<Profile>, Profile, Object>() {
                                @Override
                                public Object apply(List<Profile> profiles, final Profile profile) throws Exception
                                {
                                    // zip pairs the first emitted list with the first emitted
                                    // active profile, so the adapter gets both in one call before
                                    // the observer's completion triggers the redraw.
                                    CardsFragments.this.adapter.setItems(profiles, profile);
                                    if(CardsFragments.this.getActivity() != null)
                                    {
                                        CardsFragments.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                // The add menu is shown only for a non-null admin
                                                // active profile. A null active profile or a
                                                // non-admin one hides it.
                                                if(profile != null && profile.admin)
                                                {
                                                    showFloatMenu();
                                                } else
                                                {
                                                    hideFloatMenu();
                                                }
                                            }
                                        });
                                    }
                                    // The returned value reaches the observer's onNext, which
                                    // ignores it.
                                    return profiles;
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                                @Override
                                public void onComplete()
                                {
                                    // Completion is the point where both sources have finished, so
                                    // the progress dialog from a create or delete is dismissed and
                                    // the adapter redraws here.
                                    Logger.log("CardsFragments", "COMPLETE");
                                    hideProgressDialog();
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    Logger.log("CardsFragments", "GetProfiles = " + e);
                                    // On failure the adapter is emptied, so no stale cards stay on
                                    // screen behind the wizard.
                                    adapter.setItems(null, null);
                                    adapter.notifyDataSetChanged();
                                    hideProgressDialog();
                                    // A detached fragment cannot start the wizard.
                                    if(CardsFragments.this.getActivity() == null)
                                    {
                                        return;
                                    }
                                    // ProfileNotFoundException and IndexOutOfBoundsException open
                                    // the wizard with code 0. Any other error opens it with code
                                    // 6.
                                    if ((e instanceof ProfileNotFoundException) || (e instanceof IndexOutOfBoundsException))
                                    {
                                        startActivity(WizardActivity.createIntent(0));
                                    } else
                                    {
                                        startActivity(WizardActivity.createIntent(6));
                                    }
                                }

                                @Override
                                public void onNext(Object o)
                                {
                                }

                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable disposable)
                                {

                                }
                            });
                        }
                    } catch (PackageManager.NameNotFoundException e)
                    {
                        // When the own package cannot be found, the error is only printed and the
                        // adapter keeps its current items.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable)
            {

            }
        });
    }

    private void showProgressDialog()
    {
        // Needs an attached activity for its support fragment manager. A second call replaces the
        // stored reference without dismissing the earlier dialog.
        progressDialog = ShortcutHelper.showProgress(getActivity().getSupportFragmentManager(), this);
    }

    private void hideProgressDialog()
    {
        // Calling this again after a dismissal does nothing, because the reference is cleared.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideFloatMenu()
    {
        // GONE also removes the menu from layout, not just from view.
        this.floatMenu.setVisibility(View.GONE);
    }

    private void showFloatMenu()
    {
        this.floatMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a confirmation dialog for the given profile. Request code 2 routes its result to the
     * delete branch of onActivityResult, which reads the profile to remove from the result's
     * switchme_profile extra.
     */
    public void deleteProfile(final Profile profile)
    {
        ProfileDialogFragment deleteDialog = ProfileDialogFragment.newInstance(getString(R.string.dialog_title_delete), profile,
                profile.name);
        deleteDialog.setTargetFragment(this, 2);
        deleteDialog.show(getActivity().getSupportFragmentManager(), "DeleteProfileDialog");
    }

    @Override
    public void onClick(View view)
    {
        // Every click collapses the menu first, including taps on the overlay and profile_menu.
        // Only the add button goes on to start a creation.
        collapseFloatMenu();
        if (view == floating_menu_add)
        {
            // A null source profile means a plain new profile, not a clone.
            addProfile(null);
        }
    }

    /**
     * Chooses the dialog mode from whether an active profile exists. With one, the dialog is
     * cancelable, not first, and carries the source profile (null for a plain add). When the
     * lookup fails with IndexOutOfBoundsException, the dialog is for a first profile and cannot be
     * cancelled. Other errors are only logged. Both dialogs use request code 1.
     */
    private void addProfile(final Profile profile)
    {
        ProfileManager.getInstance().getActiveProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e)
            {
                Logger.log("CardsFragments", "not have first profile");
                if (e instanceof IndexOutOfBoundsException)
                {
                    CreateProfileDialogFragment newFragment = CreateProfileDialogFragment.newInstance(true, false, null);
                    newFragment.setTargetFragment(CardsFragments.this, 1);
                    newFragment.show(CardsFragments.this.getActivity().getSupportFragmentManager(), "CreateProfileDialog");
                }
            }

            @Override
            public void onNext(Profile active)
            {
                CreateProfileDialogFragment newFragment = CreateProfileDialogFragment.newInstance(false, true, profile);
                newFragment.setTargetFragment(CardsFragments.this, 1);
                newFragment.show(CardsFragments.this.getActivity().getSupportFragmentManager(), "CreateProfileDialog");
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 are the target request codes set by addProfile and deleteProfile. Results
        // with any other code, or not RESULT_OK, are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    String nameProfile = data.getExtras().getString("profile_name");
                    // Defaults apply when an extra is absent. Missing profile_first and
                    // profile_admin count as true, and missing profile_clone as false.
                    boolean is_first = data.getBooleanExtra("profile_first", true);
                    boolean is_clone = data.getBooleanExtra("profile_clone", false);
                    boolean is_admin = data.getBooleanExtra("profile_admin", true);
                    Profile profile = (Profile) data.getExtras().get("switchme_profile");
                    // A null or empty name only shows a toast. No progress dialog is opened and
                    // nothing is created.
                    if (nameProfile != null && nameProfile.length() > 0)
                    {
                        showProgressDialog();
                        // A first profile goes through createFirstProfile(name) alone, so the clone,
                        // admin and source values are unused on that path.
                        if(is_first)
                        {
                            ProfileManager.getInstance().createFirstProfile(nameProfile).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
                                @Override
                                public void onComplete() {
                                    Logger.log("CardsFragments", "onCompleted create first profile");
                                    // The reload's completion or error dismisses the progress
                                    // dialog opened above.
                                    loadProfiles();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    hideProgressDialog();
                                    // On failure the dialog is dismissed here, because no reload
                                    // follows.
                                    Toast.makeText(CardsFragments.this.getActivity(),
                                            getString(R.string.dialog_create_error_first_profile), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNext(Profile profile)
                                {

                                }

                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable disposable)
                                {

                                }
                            });
                        } else
                        {
                            ProfileManager.getInstance().createProfile(nameProfile, is_clone, is_admin, profile).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
                                @Override
                                public void onComplete() {
                                    Logger.log("CardsFragments", "onCompleted Clone");
                                    loadProfiles();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    hideProgressDialog();
                                    String textError = getString(R.string.dialog_create_error_profile);
                                    // A SwitchMeRuntimeException shows its own message. Any other
                                    // error shows the generic create-error text, in a long toast.
                                    if(e instanceof SwitchMeRuntimeException)
                                    {
                                        textError = e.getMessage();
                                    }
                                    Toast.makeText(CardsFragments.this.getActivity(), textError, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onNext(Profile profile)
                                {

                                }

                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable disposable)
                                {

                                }
                            });
                        }
                    } else
                    {
                        Toast.makeText(getActivity(), getString(R.string.create_dialog_bad_name), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 2:
                // Confirmed deletion. The observer is built first, then subscribed to the removal
                // of the profile taken from the result extras.
                if (resultCode == Activity.RESULT_OK)
                {
                    showProgressDialog();
                    Observer<Boolean> subscriber = new Observer<Boolean>() {
                        @Override
                        public void onComplete() {
                            Logger.log("CardsFragments", "onCompleted Delete");
                            loadProfiles();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            hideProgressDialog();
                            // ImportException and PasswordException each map to their own message,
                            // error_message_delete_active_profile and
                            // error_message_delete_profile_null_active. Any other error uses the
                            // generic delete message.
                            if(e instanceof ImportException)
                            {
                                Toast.makeText(CardsFragments.this.getActivity(),
                                        getString(R.string.error_message_delete_active_profile), Toast.LENGTH_SHORT).show();
                            } else if(e instanceof PasswordException)
                            {
                                Toast.makeText(CardsFragments.this.getActivity(),
                                        getString(R.string.error_message_delete_profile_null_active), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(CardsFragments.this.getActivity(),
                                        getString(R.string.error_message_delete_profile), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onNext(Boolean aBoolean)
                        {

                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable)
                        {

                        }
                    };
                    Profile profile = (Profile) data.getExtras().get("switchme_profile");
                    ProfileManager.getInstance().removeProfile(profile).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
                }
                break;
        }
    }

    private void collapseFloatMenu()
    {
        // Does nothing when the menu is absent or already collapsed, so callers may call it
        // unconditionally.
        if(floatMenu != null && floatMenu.isExpanded())
        {
            floatMenu.collapse();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("CardsFragments", "onResume");
        // Reloads each time the fragment returns to the foreground, for example after the wizard
        // or the details activity closes.
        loadProfiles();
    }

    @Override
    public void onMenuClicked(final Profile profile, final View view) {

        collapseFloatMenu();
        ProfileManager.getInstance().getActiveProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onNext(final Profile current)
            {

                PopupMenu popupMenu = new PopupMenu(CardsFragments.this.getActivity(), view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.float_action_delete:
                                deleteProfile(profile);
                                break;
                            case R.id.float_action_shortcut:
                                createShortcut(profile);
                                break;
                            case R.id.float_action_clone:
                                addProfile(profile);
                                Toast.makeText(CardsFragments.this.getActivity(), "Clone from " + profile.name, Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.float_action_switch:
                                switchProfile(profile, current);
                                break;
                        }
                        // Returning false leaves the click reported as not consumed. The chosen
                        // action has already run.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.popup);
                // A non-admin active profile cannot delete or clone.
                if (!current.admin)
                {
                    popupMenu.getMenu().findItem(R.id.float_action_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.float_action_clone).setVisible(false);
                }
                // The card of the active profile itself cannot be deleted or switched to. Example:
                // an admin opening its own card keeps shortcut and clone of these four items, and
                // a non-admin opening another card keeps shortcut and switch.
                if (profile.hasSameId(current))
                {
                    popupMenu.getMenu().findItem(R.id.float_action_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.float_action_switch).setVisible(false);
                }
                popupMenu.show();

            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable)
            {

            }
        });
    }

    /**
     * Both subscription and observation use the io scheduler, so no result reaches the UI. The
     * doOnError callback does nothing with the error.
     */
    private void createShortcut(final Profile profile)
    {
        ShortcutHelper.createShortcut(getActivity(), profile).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnError(new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable)
            {
            }
        }).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    public void switchProfile(Profile profile, Profile active)
    {
        // Switching to the profile that is already active only shows a toast. Otherwise the switch
        // dialog handles the change through the activity's fragment manager.
        if(!profile.hasSameId(active))
        {
            SwitchDialogFragment dialogFragment = SwitchDialogFragment.newInstance(getString(R.string.dialog_title_switch), getString(R.string.dialog_text_switch), profile);
            dialogFragment.switchProfile(profile, getActivity().getSupportFragmentManager());
        } else
        {
            Toast.makeText(getActivity(), getString(R.string.error_message_switch_active_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the details screen for the tapped profile, passed under the switchme_profile extra
     * that DetailsAdditionalFragment reads.
     */
    @Override
    public void onProfileClicked(Profile profile, boolean active, ImageView icon, TextView text)
    {
        collapseFloatMenu();
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra("switchme_profile", profile);
        startActivity(intent);
    }
}
