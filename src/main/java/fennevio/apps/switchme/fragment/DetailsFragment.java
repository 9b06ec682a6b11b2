/*
 * Shows one profile taken from the arguments under "switchme_profile": its icon in a 128 dp image,
 * a floating action menu whose switch button opens a switch dialog, and a nested
 * DetailsAdditionalFragment that gets the same arguments. A ProfileManager query for the active
 * profile runs on the main thread and sets isActiveProfile. showSwitchDialog reads that flag and
 * refuses to switch to the profile already in use. Tapping the icon launches an image picker with
 * request code 6, and onActivityResult shows the picked image and hands it to ProfileIconCache on
 * a background executor. Clicks and the back key go through collapseFloatMenu, so an expanded menu
 * closes first.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.BaseFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileIconCache;
import fennevio.apps.switchme.profile.ProfileManager;

import tiny.lib.core.async.pool.executors.BackgroundExecutor;
import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.util.NumberUtils;

/**
 * Layout comes from the annotation. Fields marked InjectView are filled from it, and those with
 * clickListener = true send their clicks to onClick below.
 */
@ContentLayout(layout = "R.layout.details_fragment")
public class DetailsFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Gets the profile icon loaded in onViewCreated, and a click on it opens the image picker
     * through onClick.
     */
    @InjectView(value = "R.id.imageView2", clickListener = true)
    ImageView image;

    @InjectView(value = "R.id.floating_menu_switch", clickListener = true)
    FloatingActionButton floatSwitch;

    @InjectView(value = "R.id.floating_menu")
    FloatingActionsMenu floatMenu;

    /**
     * A click here matches neither floatSwitch nor image in onClick, so its only effect is
     * collapsing the menu.
     */
    @InjectView(value = "R.id.floating_menu_layout", clickListener = true)
    View floating_menu_layout;

    /**
     * Read from the arguments in onViewCreated. It stays null when the bundle or the key is
     * missing, and then the active-profile check and the icon loading are skipped.
     */
    Profile profile;
    /**
     * Starts false and is only ever set to true, by the active-profile subscription. Until that
     * emission arrives, showSwitchDialog treats the profile as not active.
     */
    boolean isActiveProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transaction uses the activity's fragment manager rather than the child manager, so
        // R.id.content_additional is looked up among the activity's views.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // When the fragment is recreated with saved state, the fragment manager restores
        // "details_tabs" itself. Adding it again would stack a second copy.
        if (savedInstanceState == null) {
            DetailsAdditionalFragment detailsTabs = new DetailsAdditionalFragment();
            // The same bundle is passed on, so the tabs read the same "switchme_profile" entry.
            detailsTabs.setArguments(getArguments());
            ft.add(R.id.content_additional, detailsTabs, "details_tabs");
            ft.commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**** INIT FLOATING BUTTONS ****/
        floating_menu_layout.setClickable(false);

        // floating_menu_layout takes clicks only from onMenuExpanded() until onMenuCollapsed(). A click on
        // it reaches onClick, which calls collapseFloatMenu first.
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

        Bundle profileBundle = getArguments();
        profile = profileBundle != null ? profileBundle.getParcelable("switchme_profile") : null;

        if (profile != null) {
            // Mark this profile as active if it is the one currently in use
            ProfileManager.getInstance().getActiveProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onNext(Object t) {
                    checkActiveProfile((Profile) t);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }

                public void checkActiveProfile(Profile searchProfile) {
                    // Compares by id through hasSameId, so a parcelled copy of the same profile
                    // still counts as active.
                    if (searchProfile.hasSameId(profile)) {
                        isActiveProfile = true;
                    }
                }
            });
        } else Logger.log("DetailsActivity", "not profile");

        // The view needs focus to receive key events, otherwise the back handler below never runs.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is consumed, and only while floatMenu.isExpanded() holds.
                // Otherwise returning false lets the activity handle back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && floatMenu.isExpanded()) {

                    collapseFloatMenu();
                    return true;
                }
                return false;
            }
        });


        if (profile != null) {
            if (profile != null) {
                // The icon is chosen in this order: the icon uri if present, with the default as
                // placeholder; else iconIndex 0 gives icon_user_default; else iconIndex is loaded
                // as a resource. For example, a null uri with iconIndex 0 shows icon_user_default.
                // Each image is resized to dpToPx(128) on both sides and then center-cropped.
                Uri uri = profile.getIconUri();
                if (uri != null) {
                    getImageLoader().load(uri).resize(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).placeholder(R.drawable.icon_user_default).centerCrop().into(image);
                } else if (profile.iconIndex == 0) {
                    getImageLoader().load(R.drawable.icon_user_default).resize(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).centerCrop().into(image);
                } else {
                    getImageLoader().load(profile.iconIndex).resize(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).centerCrop().into(image);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Collapses before dispatching, so any handled click, including one on
        // floating_menu_layout, closes an expanded menu.
        collapseFloatMenu();
        if (v == floatSwitch) {
            showSwitchDialog();
        } else if (v == image) {
            openImagePicker();
        }
    }

    private void collapseFloatMenu() {
        // Calls collapse() only when isExpanded() is true. It does nothing while floatMenu is still null.
        if (floatMenu != null && floatMenu.isExpanded()) floatMenu.collapse();
    }

    public void showSwitchDialog() {
        // For the active profile, a toast is shown instead of the dialog.
        if (!isActiveProfile)
            SwitchDialogFragment.newInstance(getString(R.string.dialog_title_switch), getString(R.string.dialog_text_switch), profile).
                    switchProfile(profile, getActivity().getSupportFragmentManager());
        else Toast.makeText(getActivity(), getString(R.string.error_message_switch_active_profile), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }



    private void openImagePicker() {
        Intent intent = new Intent(
                Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            // The request code 6 is matched in onActivityResult. If no activity can take the pick
            // intent, the exception ends in a toast instead of a crash.
            startActivityForResult(intent, 6);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.cant_find_image_picker), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 6 is handled here; any other code reaches only super.
        switch (requestCode) {
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Show the picked image at once and store it as the profile icon
                        getImageLoader().load(uri).resize(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).centerCrop().placeholder(R.drawable.icon_user_default).error(R.drawable.icon_user_default).into(image);
                        // Saving runs through BackgroundExecutor. A failure is reported by the
                        // toast in onError(Throwable).
                        ProfileIconCache.createIconObservable(profile,"icon.png",uri, NumberUtils.dpToPx(128), NumberUtils.dpToPx(128))
                                .subscribeOn(io.reactivex.schedulers.Schedulers.from(BackgroundExecutor.get()))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                                    @Override
                                    public void onSubscribe(Disposable disposable) {

                                    }

                                    @Override
                                    public void onNext(Object t) {
                                        onIconSaved((Uri) t);
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();

                                    }

                                    public void onIconSaved(Uri uri) {
                                    }
                                });
                    }
                }
                break;
        }
    }

}
