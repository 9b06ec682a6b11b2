package fennevio.apps.switchme.fragment;

import a.b.a.b.a_2;
import a.b.b.b_2;
import a.b.k_2;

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
import tiny.lib.misc.utils.NumberUtils;

/**
 * Layout comes from the annotation. Fields marked InjectView are filled from it, and those with
 * onClick = true send their clicks to onClick below.
 */
@ContentLayout(layout = "R.layout.details_fragment")
public class DetailsFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    @InjectView(id = "R.id.imageView2", onClick = true)
    ImageView image;

    @InjectView(id = "R.id.floating_menu_switch", onClick = true)
    FloatingActionButton floatSwitch;

    @InjectView(id = "R.id.floating_menu")
    FloatingActionsMenu floatMenu;

    @InjectView(id = "R.id.floating_menu_layout", onClick = true)
    View floating_menu_layout;

    Profile profile;
    boolean isActiveProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Only add the child on a fresh create. After a restore the fragment manager re-creates
        // the "details_tabs" fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            DetailsAdditionalFragment detailsTabs = new DetailsAdditionalFragment();
            // The child shares this argument bundle, so it reads the same "switchme_profile"
            // parcel.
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

        // floating_menu_layout takes clicks only from callback a() until callback b(). A click on
        // it reaches onClick, which calls hideFloatMenu first.
        floatMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void a() {
                floating_menu_layout.setClickable(true);
            }

            @Override
            public void b() {
                floating_menu_layout.setClickable(false);
            }
        });

        Bundle profileBundle = getArguments();
        // With no arguments or no "switchme_profile" entry, profile stays null and the active
        // check and icon loading below are skipped.
        profile = profileBundle != null ? (Profile) profileBundle.getParcelable("switchme_profile") : null;

        if (profile != null) {
            // Mark this profile as active if it is the one currently in use
            ProfileManager.getInstance().getActiveProfile().a(a_2.a()).a(new k_2() {
                @Override
                public void a(b_2 disposable) {

                }

                @Override
                public void a_(Object t) {
                    checkActiveProfile((Profile) t);
                }

                @Override
                public void x_() {

                }

                @Override
                public void a(Throwable e) {

                }

                // This is the only place isActiveProfile becomes true. If the stream errors or
                // never emits, it stays false and the switch dialog is still offered.
                public void checkActiveProfile(Profile searchProfile) {
                    if (searchProfile.hasSameId(profile)) {
                        isActiveProfile = true;
                    }
                }
            });
        } else Logger.log("DetailsActivity", "not profile");

        // The view must be focusable and focused, or the key listener below never receives the
        // back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is consumed, and only while floatMenu.d() holds.
                // Otherwise returning false lets the activity handle back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && floatMenu.d()) {

                    hideFloatMenu();
                    return true;
                }
                return false;
            }
        });


        if (profile != null) {
            if (profile != null) {
                Uri uri = profile.getIconUri();
                if (uri != null) {
                    // Icon precedence: a custom icon URI first, then iconIndex 0 shows the default
                    // drawable, else iconIndex goes to the loader. All are sized to 128 dp.
                    getImageLoader().a(uri).a(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).a(R.drawable.icon_user_default).b().a(image);
                } else if (profile.iconIndex == 0) {
                    getImageLoader().a(R.drawable.icon_user_default).a(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).b().a(image);
                } else {
                    getImageLoader().a(profile.iconIndex).a(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).b().a(image);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including one on the backing layout, runs this before acting.
        hideFloatMenu();
        if (v == floatSwitch) {
            showSwitchDialog();
        } else if (v == image) {
            openImagePicker();
        }
    }

    private void hideFloatMenu() {
        // Calls a() only when d() is true. It does nothing while floatMenu is still null.
        if (floatMenu != null && floatMenu.d()) floatMenu.a();
    }

    public void showSwitchDialog() {
        // Asking to switch to the profile already active only shows a toast.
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
            // Request code 6 must match the case in onActivityResult. If no app handles
            // ACTION_PICK for images, the thrown exception is caught and a toast is shown instead.
            startActivityForResult(intent, 6);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.cant_find_image_picker), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 6:
                // data is read only on RESULT_OK, so a cancelled pick changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Show the picked image at once and store it as the profile icon
                        getImageLoader().a(uri).a(NumberUtils.dpToPx(128),NumberUtils.dpToPx(128)).b().a(R.drawable.icon_user_default).b(R.drawable.icon_user_default).a(image);
                        // Saving runs through BackgroundExecutor. A failure is reported by the
                        // toast in a(Throwable).
                        ProfileIconCache.createIconObservable(profile,"icon.png",uri, NumberUtils.dpToPx(128), NumberUtils.dpToPx(128))
                                .b(a.b.j.a_2.a(BackgroundExecutor.get()))
                                .a(a_2.a())
                                .a(new k_2() {
                                    @Override
                                    public void a(b_2 disposable) {

                                    }

                                    @Override
                                    public void a_(Object t) {
                                        onIconSaved((Uri) t);
                                    }

                                    @Override
                                    public void x_() {

                                    }

                                    @Override
                                    public void a(Throwable e) {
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
