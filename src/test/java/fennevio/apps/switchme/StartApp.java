package fennevio.apps.switchme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * The launcher (README): plays the host. Starts the activity named by the system property "activity" (default
 * SwitchMeMainActivity; a plain name lies in fennevio.apps.switchme.activity) on the app's manifest and resources,
 * then each activity it starts in turn, prints the texts the last one shows and writes its screenshot to
 * BUILD_DIR/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.ShadowViewSwitcher.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "SwitchMeMainActivity");
        Activity activity = follow(launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                name.contains(".") ? name : "fennevio.apps.switchme.activity." + name)));
        List<String> texts = texts(activity);
        System.out.println(activity.getClass().getSimpleName() + " shows: " + String.join(" | ", texts));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getenv().getOrDefault("BUILD_DIR", "target"), "screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        assertFalse(texts.isEmpty());
        assertTrue(png.length() > 0);
    }

    /** Creates and resumes the activity the intent names, and lets it settle. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The activity that activity leads to: each of the app's activities it starts, launched in turn. */
    public static Activity follow(Activity activity) throws Exception {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                activity = launch(next);
            }
        }
        return activity;
    }

    /** Runs the main looper (animations, posted work) while the background work goes on. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits (a minute at most) until done answers true, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call(); settle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
        settle();
    }

    /** The intent of the next activity started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for an activity to be started and takes its intent. */
    public static Intent awaitStarted() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Taps the named row of the profile list the activity shows. */
    public static void tap(Activity host, String name) throws Exception {
        RecyclerView list = host.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text_profile_name)).getText().toString())) {
                row.performClick();
            }
        }
    }

    /** Drags over the cells given as row * 3 + column on a 300 x 300 grid. */
    public static void draw(View grid, int... cells) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cells[i] % 3 * 100 + 50, cells[i] / 3 * 100 + 50, 0));
        }
    }

    /** The texts of the shown text views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Robolectric's ViewAnimator shadow keeps the shown child to itself, so the next view of a ViewSwitcher (where a
     * TextSwitcher puts its text) is taken here from the child shown.
     */
    @Implements(ViewSwitcher.class)
    public static class ShadowViewSwitcher extends ShadowViewAnimator {
        @Implementation
        protected View getNextView() {
            return ((ViewGroup) realView).getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        }
    }
}
