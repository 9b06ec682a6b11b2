package tiny.lib.misc.app;

/**
 * The ExtendedActivity the Kotlin-side bases extend.
 */
public class ExKtActivity extends ExtendedActivity {
}
