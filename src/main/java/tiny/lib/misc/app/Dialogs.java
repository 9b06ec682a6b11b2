package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alert dialogs on the activity in front (ActivityHelper). buttons holds the string ids of the
 * positive, negative and neutral buttons, as many as given; each calls listener with its
 * DialogInterface.BUTTON_* value.
 */
public final class Dialogs {
    private Dialogs() {
    }

    public static AlertDialog create(int title, int message, DialogInterface.OnClickListener listener, int[] buttons) {
        return create(title, message, true, listener, buttons);
    }

    public static AlertDialog create(int title, int message, boolean cancelable,
                                     DialogInterface.OnClickListener listener, int[] buttons) {
        Activity activity = ActivityHelper.getCurrentActivity();
        return create(activity.getString(title), activity.getString(message), cancelable, listener, buttons);
    }

    public static AlertDialog create(String title, String message, boolean cancelable,
                                     DialogInterface.OnClickListener listener, int[] buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHelper.getCurrentActivity())
                .setTitle(title).setMessage(message).setCancelable(cancelable);
        if (buttons.length > 0) {
            builder.setPositiveButton(buttons[0], listener);
        }
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[1], listener);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[2], listener);
        }
        return builder.create();
    }
}
