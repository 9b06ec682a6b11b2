package tiny.lib.misc.app;

/**
 * The ExPreferenceFragment the Kotlin-side bases extend: onPreferencesShown runs each time onPreferencesCreated
 * does.
 */
public class ExKtPreferenceFragment extends ExPreferenceFragment {

    @Override
    protected void onPreferencesCreated() {
        super.onPreferencesCreated();
        onPreferencesShown();
    }

    public void onPreferencesShown() {
    }
}
