/*
 * Shows a percentage bar chart in a preference row. Entries are added with addEntry and kept
 * sorted. Each time the row's view is bound, the chart is looked up in the layout and given the
 * list.
 */
package fennevio.apps.switchme.view.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.view.PercentageBarChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsageBarPreference extends Preference {

    /**
     * Sorted by BarEntry's natural order after every add.
     */
    private final List<PercentageBarChart.BarEntry> entries = new ArrayList<PercentageBarChart.BarEntry>();

    private PercentageBarChart chart = null;

    public UsageBarPreference(Context context) {
        super(context);
        initLayout();
    }

    public UsageBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public UsageBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UsageBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }


    private void initLayout() {
        setLayoutResource(R.layout.preference_datausage);
    }


    public void addEntry(int position, float fraction, int color) {
        // Sorting on every add keeps the list in order no matter what order callers add in, at the
        // cost of one sort per call.
        entries.add(PercentageBarChart.createEntry(position, fraction, color));
        Collections.sort(entries);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The preference_datausage layout must contain this id. The reference is taken again on
        // every bind because the row can be bound to a new view.
        this.chart = view.findViewById(R.id.percentage_bar_chart);
        this.chart.setEntries(entries);
    }

    public void clearEntries() {
        this.entries.clear();
    }
}
