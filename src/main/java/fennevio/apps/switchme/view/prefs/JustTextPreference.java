/*
 * Displays up to six lines of text in one preference row, each stored position feeding one text
 * view of a fixed six-line layout. Callers set or clear texts by position, which calls
 * notifyChanged so the row is bound again; onBindView then shows each line that has text and hides
 * the rest.
 */
package fennevio.apps.switchme.view.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.StringRes;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.switchme.R;

public final class JustTextPreference extends Preference {
    /**
     * Keyed by position. Only positions 0 to 5 reach the screen; any other key is stored but never
     * shown.
     */
    private final SparseArrayCompat<CharSequence> texts = new SparseArrayCompat<>();
    private final Integer[] textViewIds;

    {
        // Array order defines the mapping: position 0 feeds line1 and position 5 feeds line6.
        textViewIds = new Integer[]{
                R.id.line1,
                R.id.line2,
                R.id.line3,
                R.id.line4,
                R.id.line5,
                R.id.line6,
        };
    }

    public JustTextPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_text_six);
    }

    public JustTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_text_six);
    }

    public JustTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_text_six);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JustTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_text_six);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        int idx = 0;
        for(Integer textViewId : textViewIds) {
            // The index advances before any skip, so a missing or non-TextView line still uses up
            // its position and later lines keep theirs.
            int cIdx = idx++;
            final View currentView = view.findViewById(textViewId);

            if (!(currentView instanceof TextView))
                continue;

            TextView curTextView = (TextView) currentView;

            CharSequence text = texts.get(cIdx);

            // A line with no text is GONE rather than blank, so after a lone setText(2, "x") only
            // line3 takes space.
            curTextView.setVisibility((text != null) ? View.VISIBLE : View.GONE);
            curTextView.setText(text);
        }
    }

    public final void setText(int position, CharSequence text) {
        this.texts.put(position, text);
        notifyChanged();
    }

    public final void setTextRes(int position, @StringRes int resId) {
        setText(position, getContext().getString(resId));
    }

    /**
     * Every line is hidden on the next bind.
     */
    public final void clearTexts() {
        this.texts.clear();
        notifyChanged();
    }
}
