/*
 * Edits a duration kept as milliseconds. The dialog splits the stored value into whole hours and
 * minutes, and OK joins them back, so any seconds in the stored value are dropped.
 */
package fennevio.apps.switchme.base;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import tiny.lib.misc.layout.LayoutParamsBuilder;

/**
 * An interval in milliseconds (0 meaning off), picked as hours and minutes and stored as a long.
 */
public class TimePickerPreference extends DialogPreference {
    private NumberPicker hours;
    private NumberPicker minutes;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        // 0 when nothing has been stored yet.
        long value = getPersistedLong(0L);
        hours = new NumberPicker(getContext());
        // For example, 5400000 ms gives hours 5400000 / 3600000 = 1 and minutes (5400000 / 60000)
        // % 60 = 30.
        hours.setCurrent(value / DateUtils.HOUR_IN_MILLIS);
        minutes = new NumberPicker(getContext());
        // Only minutes get a range here; the hours picker keeps its own default range.
        minutes.setRange(0, 59);
        minutes.setCurrent(value / DateUtils.MINUTE_IN_MILLIS % 60);
        LinearLayout layout = new LinearLayout(getContext());
        layout.addView(hours, LayoutParamsBuilder.create(0, LayoutParamsBuilder.WRAP_CONTENT).weight(1.0F).build());
        layout.addView(minutes, LayoutParamsBuilder.create(0, LayoutParamsBuilder.WRAP_CONTENT).weight(1.0F).build());
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // 1 hour 30 minutes becomes (1 * 60 + 30) * 60000 = 5400000 ms.
            Long value = (hours.getCurrent() * 60 + minutes.getCurrent()) * DateUtils.MINUTE_IN_MILLIS;
            // A change listener that returns false vetoes the value, and nothing is stored.
            if (callChangeListener(value)) {
                persistLong(value);
            }
        }
    }
}
