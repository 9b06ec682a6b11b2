/*
 * Wraps an AlertDialog.Builder so Kotlin lambdas can serve as button actions. Set the title,
 * message and buttons, then call create.
 */
package tiny.lib.ext.kt.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tiny.lib.misc.app.ActivityHelper;

/**
 * Builds an alert dialog on the activity in front (ActivityHelper); a button runs its action when
 * pressed.
 */
public class DialogBuilder {
    /**
     * The activity is taken when the DialogBuilder is constructed, so it must be built while the
     * intended activity is in front.
     */
    private final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHelper.getCurrentActivity());

    public void setTitle(int title) {
        builder.setTitle(title);
    }

    public void setMessage(int message) {
        builder.setMessage(message);
    }

    public void setPositiveButton(int text, Function0<Unit> action) {
        builder.setPositiveButton(text, onClick(action));
    }

    public void setNegativeButton(int text, Function0<Unit> action) {
        builder.setNegativeButton(text, onClick(action));
    }

    public AlertDialog create() {
        return builder.create();
    }

    /**
     * The dialog and the button index are not used; each press simply runs the action.
     */
    private static DialogInterface.OnClickListener onClick(final Function0<Unit> action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.invoke();
            }
        };
    }
}
