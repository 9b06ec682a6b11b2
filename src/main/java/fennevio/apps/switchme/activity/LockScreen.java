/*
 * A full-screen lock activity that asks for a profile's credentials and then switches to that
 * profile. The static start method checks the overlay permission and launches the activity with
 * three flag extras. onCreate and onConfigurationChanged read those extras to set window flags and
 * build an AuthenticationView, registering this activity as its callback. Static fields hold the
 * live instance and its view, so a newly created lock screen can clear the old input and finish
 * the earlier instance. The view then calls checkProfile, checkPassword or checkPattern. On
 * success the activity either just closes, when the profile is already active, or starts a switch
 * and then closes.
 */
package fennevio.apps.switchme.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.AuthenticationView;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.view.LockPatternView;

import java.util.List;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExtendedActivity;
import tiny.lib.misc.util.IntentFactory;

public class LockScreen extends ExtendedActivity implements AuthenticationView.AuthCallback {
    /**
     * The AuthenticationView of the most recent lock window. It is shared statically so that a
     * later instance can clear its input.
     */
    private static AuthenticationView lockManager;
    /**
     * The lock screen instance that last built a window. It is set before the view is created, and
     * a newly created instance uses it to finish the older one.
     */
    private static LockScreen currentInstance;

    /**
     * Returns true below Android M or when overlay drawing is already allowed. Otherwise it shows
     * an OK/Cancel dialog and returns false at once without waiting for the answer. OK opens the
     * system overlay settings page for this package, so callers only proceed on a later attempt
     * after the user has granted the permission.
     */
    public static boolean checkOverlayPermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Dialogs.create(
                    R.string.app_name, R.string.message_grant_overlay_permission, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                context.startActivity(
                                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                                .setData(Uri.parse("package:" + context.getPackageName()))
                                );
                            }
                        }
                    }, new int[]{R.string.ok, R.string.cancel}
            ).show();
            return false;
        }
        return true;
    }

    public static void start(final Context context, final boolean showBeforeKeyguard, final boolean disableKeyguard,
                             final boolean dimStatusBar) {
        if (checkOverlayPermission(context)) {
            final Intent startIntent = IntentFactory.createIntent(LockScreen.class);
            // NEW_TASK is needed because the context may be a service or another non-activity
            // context, where starting an activity without it fails.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("replace_kg", showBeforeKeyguard);
            startIntent.putExtra("dismiss_kg", disableKeyguard);
            startIntent.putExtra("dim_statusbar", dimStatusBar);
            context.startActivity(startIntent);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set up only when the permission check passes; otherwise this instance
        // shows just the permission dialog.
        if (checkOverlayPermission(this)) {
            setupLockWindow();
        }
    }

    private void setupLockWindow() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A second lock screen replaces the first. The old view's input is cleared, the old
        // activity is finished and the view reference is dropped before the new one is built.
        if (currentInstance != null) {
            lockManager.clearInput();
            currentInstance.finish();
            lockManager = null;
        }
        final boolean showBeforeKeyguard = getBooleanExtra("replace_kg", false);
        final boolean disableKeyguard = getBooleanExtra("dismiss_kg", false);
        final boolean dimStatusBar = getBooleanExtra("dim_statusbar", false);
        // FLAG_SHOW_WHEN_LOCKED lets the window appear above the keyguard. FLAG_DISMISS_KEYGUARD
        // asks the system to dismiss a non-secure keyguard.
        if (showBeforeKeyguard) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        if (disableKeyguard) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        currentInstance = this;
        lockManager = AuthenticationView.create(this, showBeforeKeyguard, disableKeyguard, dimStatusBar);
        lockManager.setCallback(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // NOT_TOUCH_MODAL passes touches outside the window's bounds to the windows behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }


    /**
     * Called in place of recreation for configuration changes the activity handles itself. It
     * rebuilds the AuthenticationView from the same three extras.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike setupLockWindow, this path does not finish currentInstance. It only clears and
        // drops the current view, because here the instance is normally this activity.
        if (currentInstance != null) {
            lockManager.clearInput();
            lockManager = null;
        }
        final boolean showBeforeKeyguard = getBooleanExtra("replace_kg", false);
        final boolean disableKeyguard = getBooleanExtra("dismiss_kg", false);
        final boolean dimStatusBar = getBooleanExtra("dim_statusbar", false);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        if (showBeforeKeyguard) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        if (disableKeyguard) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        currentInstance = this;
        lockManager = AuthenticationView.create(this, showBeforeKeyguard, disableKeyguard, dimStatusBar);
        lockManager.setCallback(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // LAYOUT_IN_SCREEN is added only on this path, not in setupLockWindow.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Log.d("LockScreeen", "KeyDown");
        return super.onKeyDown(keyCode, event);
    }


    private void switchToProfile(final Profile profile) {
        Log.d("Lock", "Switch ");
        // Passes true as the third argument, where the details and main screens pass false.
        ShortcutHelper.startSwitch(this, profile, true);
    }

    /**
     * A non-null profile is accepted without any credential. If it matches the active profile the
     * screen just closes; otherwise a switch starts first. Input is cleared before finish in both
     * branches. A null profile yields INVALID_PROFILE_NAME, and any exception is swallowed and
     * reported as OK.
     */
    @Override
    public AuthenticationView.AuthResult checkProfile(final AuthenticationView view, final Profile p) {
        try {
            if (p != null) {
                if (p.hasSameId(view.getActiveProfile())) {
                    Log.d("Lock", "Lockout active profile");
                    lockManager.clearInput();
                    finish();
                } else {
                    switchToProfile(p);
                    lockManager.clearInput();
                    finish();
                }
                return AuthenticationView.AuthResult.OK;
            } else {
                return AuthenticationView.AuthResult.INVALID_PROFILE_NAME;
            }
        } catch (final Exception e) {
            //ignored;
        }
        return AuthenticationView.AuthResult.OK;
    }

    @Override
    public AuthenticationView.AuthResult checkPassword(final AuthenticationView view, final Profile p,
                                                       final String password) {
        try {
            if (p != null) {
                // The stored value is compared with the MD5 hex of the typed text. A profile whose
                // stored password is null therefore never matches, and PASSWORD_NOT_MATCH is
                // returned.
                if (p.password != null && p.password.equals(ShortcutHelper.md5Hex(password))) {
                    if (p.hasSameId(view.getActiveProfile())) {
                        Log.d("Lock", "Lockout active profile");
                        lockManager.clearInput();
                        finish();
                    } else {
                        switchToProfile(p);
                        lockManager.clearInput();
                        finish();
                    }
                    return AuthenticationView.AuthResult.OK;
                } else {
                    return AuthenticationView.AuthResult.PASSWORD_NOT_MATCH;
                }
            } else {
                return AuthenticationView.AuthResult.INVALID_PROFILE_NAME;
            }
        } catch (final Exception e) {
            //ignored;
        }
        return AuthenticationView.AuthResult.OK;

    }

    @Override
    public AuthenticationView.AuthResult checkPattern(final AuthenticationView view, final Profile p,
                                                      final List<LockPatternView.PatternCell> pattern) {
        try {
            if (p != null) {
                // The drawn cells are compared with the stored pattern using equals. A null stored
                // pattern is a mismatch.
                if (p.pattern != null && p.pattern.equals(pattern)) {
                    if (p.hasSameId(view.getActiveProfile())) {
                        Log.d("Lock", "Lockout active profile");
                        lockManager.clearInput();
                        finish();
                    } else {
                        switchToProfile(p);
                        lockManager.clearInput();
                        finish();
                    }
                    return AuthenticationView.AuthResult.OK;
                } else {
                    return AuthenticationView.AuthResult.PASSWORD_NOT_MATCH;
                }
            } else {
                return AuthenticationView.AuthResult.INVALID_PROFILE_NAME;
            }
        } catch (final Exception e) {
            //ignored;
        }
    return AuthenticationView.AuthResult.OK;
    }

}
