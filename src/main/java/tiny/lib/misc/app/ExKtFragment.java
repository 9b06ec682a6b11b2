package tiny.lib.misc.app;

/**
 * The ExFragment the Kotlin-side bases extend.
 */
public class ExKtFragment extends ExFragment {
}
