package tiny.lib.misc.app;

/**
 * The ExPreferenceFragment the Kotlin-side bases extend: u_ runs each time onPreferencesCreated
 * does.
 */
public class ExKtPreferenceFragment extends ExPreferenceFragment {

    @Override
    protected void onPreferencesCreated() {
        super.onPreferencesCreated();
        u_();
    }

    public void u_() {
    }
}
