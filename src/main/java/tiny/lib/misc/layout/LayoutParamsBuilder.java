/*
 * Builds layout params fluently: width and height are fixed at creation, weight and gravity are
 * optional, and build picks FrameLayout params when a gravity was set and LinearLayout params
 * otherwise.
 */
package tiny.lib.misc.layout;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Builds layout params: LinearLayout ones (with weight), or FrameLayout ones when a gravity is set.
 */
public final class LayoutParamsBuilder {
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static final int DEFAULT_WIDTH = MATCH_PARENT;
    public static final int DEFAULT_HEIGHT = WRAP_CONTENT;

    private final int width;
    private final int height;
    private float weight;
    /**
     * -1 marks "no gravity set" and makes build return LinearLayout params.
     */
    private int gravity = -1;

    private LayoutParamsBuilder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Uses MATCH_PARENT width and WRAP_CONTENT height.
     */
    public static LayoutParamsBuilder create() {
        return new LayoutParamsBuilder(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static LayoutParamsBuilder create(int width, int height) {
        return new LayoutParamsBuilder(width, height);
    }

    public static LayoutParamsBuilder withSize(int width, int height) {
        return new LayoutParamsBuilder(width, height);
    }

    public LayoutParamsBuilder weight(float weight) {
        this.weight = weight;
        return this;
    }

    public LayoutParamsBuilder gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ViewGroup.MarginLayoutParams build() {
        // With a gravity the weight is dropped; create().weight(1f).build() gives LinearLayout
        // params of MATCH_PARENT by WRAP_CONTENT with weight 1, and weight is 0 unless set.
        if (gravity != -1) {
            return new FrameLayout.LayoutParams(width, height, gravity);
        }
        return new LinearLayout.LayoutParams(width, height, weight);
    }
}
