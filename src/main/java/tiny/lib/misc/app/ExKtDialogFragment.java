package tiny.lib.misc.app;

/**
 * The ExDialogFragment the Kotlin-side bases extend.
 */
public class ExKtDialogFragment extends ExDialogFragment {
}
