package tiny.lib.misc.app;

/**
 * The preference fragment the Kotlin-side compat bases extend.
 */
public class ExKtPreferenceFragmentCompat extends ExKtPreferenceFragment {
}
