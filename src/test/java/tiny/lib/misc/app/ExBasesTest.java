/*
 * Robolectric tests that the Ex base classes apply their annotations. One test builds
 * UpdateSwitchMeActivity, clicks updateBtn and expects a VIEW intent for the app's market page.
 * The fragment tests go through show(), which attaches a fragment to a freshly set-up
 * ExtendedActivity. They then check that the annotated fields hold the matching view or
 * preferences, that clicks and changes reach the fragment's callbacks in order, and that the
 * SharedPreferences file named in the annotation backs the preferences.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.UpdateSwitchMeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.annotations.InjectPreference;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.PreferenceKey;
import tiny.lib.misc.annotations.PreferenceLayout;

@RunWith(RobolectricTestRunner.class)
public class ExBasesTest {

    @ContentLayout(R.layout.activity_update)
    public static class UpdateFragment extends ExFragment {
        @InjectView(id = R.id.updateBtn, clickListener = true) Button update;
        /**
         * Set only by onClick; the fragment test asserts it is the injected button, so the click
         * listener must have been registered on that button.
         */
        View clicked;

        @Override
        public void onClick(View v) {
            clicked = v;
        }
    }

    @PreferenceLayout(xml = "R.xml.settings_profile", prefsName = "switchme")
    public static class ProfilePrefs extends ExPreferenceFragment {
        @PreferenceKey(key = "R.string.cfg_make_admin", listen = true) CheckBoxPreference makeAdmin;
        @InjectPreference(key = "R.string.cfg_rename", onClick = true) Preference rename;
        /**
         * Records callbacks in the order they arrive; the final assertion compares the whole
         * sequence as one string.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onPreferencesCreated() {
            events.add("created");
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            events.add("click " + preference.getKey());
            return super.onPreferenceClick(preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            events.add("change " + preference.getKey() + "=" + newValue);
            // The answer decides whether the checkbox keeps the new value, since Android drops a
            // change its listener rejects; the test expects makeAdmin checked, so this must return
            // true.
            return super.onPreferenceChange(preference, newValue);
        }
    }

    private static <F extends Fragment> F show(F fragment) {
        ExtendedActivity host = Robolectric.buildActivity(ExtendedActivity.class).setup().get();
        // commitNow runs the transaction before returning, so the fragment's view and injected
        // fields exist when the caller asserts on them.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void activityGetsLayoutViewsAndClicks() {
        UpdateSwitchMeActivity activity = Robolectric.buildActivity(UpdateSwitchMeActivity.class).setup().get();

        activity.findViewById(R.id.updateBtn).performClick();

        // Robolectric records started intents; this is null if the click started nothing, and the
        // next line would then throw.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=fennevio.apps.switchme", market.getData().toString());
    }

    @Test
    public void fragmentGetsLayoutViewsAndClicks() {
        UpdateFragment fragment = show(new UpdateFragment());

        assertSame(fragment.getView().findViewById(R.id.updateBtn), fragment.update);
        fragment.update.performClick();
        assertSame(fragment.update, fragment.clicked);
    }

    @Test
    public void preferenceFragmentGetsPreferences() {
        ProfilePrefs fragment = show(new ProfilePrefs());
        ListView list = (ListView) fragment.getView();

        assertSame(fragment.getPreferenceRoot().findPreference("cfg_rename"), fragment.rename);
        // Same instance as the activity's "switchme" file, so the preferences persist there rather
        // than in the default preferences file.
        assertSame(fragment.getActivity().getSharedPreferences("switchme", Context.MODE_PRIVATE),
                fragment.makeAdmin.getSharedPreferences());
        // A checkbox item click fires the change listener before the click listener, which is why
        // "change" precedes "click cfg_make_admin" in the expected events.
        list.performItemClick(null, positionOf(list, fragment.makeAdmin), 0);
        list.performItemClick(null, positionOf(list, fragment.rename), 0);

        assertTrue(fragment.makeAdmin.isChecked());
        assertEquals("[created, change cfg_make_admin=true, click cfg_make_admin, click cfg_rename]",
                fragment.events.toString());
    }

    private static int positionOf(ListView list, Preference preference) {
        // No end condition: it stops at the first adapter item identical (==) to the preference,
        // so the preference must be in the list.
        for (int i = 0; ; i++) {
            if (list.getAdapter().getItem(i) == preference) {
                return i;
            }
        }
    }
}
