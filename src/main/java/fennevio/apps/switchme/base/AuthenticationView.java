/*
 * Defines the contract for a lock-screen view that checks input against a profile. Implementations
 * keep the active profile and the typed input, and pass each check to an AuthCallback that answers
 * with an AuthResult. The create factory returns the view built by LockScreenView.show, passing
 * the keyguard and status bar flags through unchanged.
 */
package fennevio.apps.switchme.base;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.view.LockPatternView;
import fennevio.apps.switchme.view.LockScreenView;

import java.util.List;

public abstract class AuthenticationView extends LinearLayout {

    public static enum AuthResult {
        OK,
        PASSWORD_NOT_MATCH,
        PATTERN_NOT_MATCH,
        INVALID_PROFILE_NAME
    }

    public interface AuthCallback {
        AuthResult checkProfile(AuthenticationView v, Profile profile);
        AuthResult checkPassword(AuthenticationView v, Profile profile, String pass);
        AuthResult checkPattern(AuthenticationView v, Profile profile, List<LockPatternView.PatternCell> pattern);
    }

    public AuthenticationView(Context context) {
        super(context);
    }

    public abstract void setCallback(AuthCallback callback);
    public abstract Profile getActiveProfile();
    public abstract void clearInput();
    /**
     * Does nothing by default; subclasses override it when they have state to put back.
     */
    public void reset() {}

    public static AuthenticationView create(Activity activity, final boolean showBeforeKeyguard, final boolean disableKeyguard, final boolean dimStatusBar) {
        return LockScreenView.show(activity, showBeforeKeyguard, disableKeyguard, dimStatusBar);
    }
}
