package tiny.lib.misc.app;

import android.support.v4.app.ListFragment;

/**
 * The support ListFragment the Kotlin-side bases extend.
 */
public class ExKtListFragment extends ListFragment {
}
