package tiny.lib.misc.app;

/**
 * The dialog fragment the Kotlin-side preference dialogs extend.
 */
public class ExKtPreferenceDialogFragment extends ExKtDialogFragment {
}
