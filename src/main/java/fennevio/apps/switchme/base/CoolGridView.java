package fennevio.apps.switchme.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that finds the cell nearest to a point on the screen.
 */
public class CoolGridView extends GridView {

    public CoolGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The visible cell whose centre lies nearest to the screen point (rawX, rawY), or null when
     * no centre is within radius.
     */
    public View findViewAt(int rawX, int rawY, int radius) {
        View found = null;
        long best = (long) radius * radius;
        int[] location = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getLocationOnScreen(location);
            long dx = location[0] + child.getWidth() / 2 - rawX;
            long dy = location[1] + child.getHeight() / 2 - rawY;
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                found = child;
            }
        }
        return found;
    }
}
