package tiny.lib.wizard.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Shows one view at a time: a presented view slides in while the one shown before slides out.
 */
public class SlidePresenter : FrameLayout {
    private var current: View? = null
    private var animating = false

    public constructor(context: Context) : super(context)

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    public fun isAnimating(): Boolean = animating

    /**
     * Drops the views left over from earlier presentations, so only the shown one stays.
     */
    public fun prepare() {
        for (i in childCount - 1 downTo 0)
            if (getChildAt(i) !== current && null != current) removeViewAt(i)
    }

    /**
     * Shows view, coming from the end side when fromEnd is set, and calls done once it is in place (at once when
     * not animated). params, when given, replace the view's own layout params.
     */
    public fun present(view: View, done: () -> Unit, fromEnd: Boolean, params: ViewGroup.LayoutParams?, animate: Boolean) {
        val old = current
        (view.parent as? ViewGroup)?.removeView(view)
        if (null != params) addView(view, params) else addView(view)
        current = view
        if (!animate || 0 == width) {
            if (null != old && old !== view) removeView(old)
            done()
            return
        }
        animating = true
        val dx = (if (fromEnd) width else -width).toFloat()
        view.translationX = dx
        old?.animate()?.translationX(-dx)?.setDuration(DURATION)
        view.animate().translationX(0f).setDuration(DURATION).withEndAction {
            if (null != old && old !== view) {
                removeView(old)
                old.translationX = 0f
            }
            animating = false
            done()
        }
    }

    /**
     * Slides this presenter's own content up into view.
     */
    public fun show() {
        visibility = View.VISIBLE
        translationY = height.toFloat()
        animate().translationY(0f).setDuration(DURATION)
    }

    private companion object {
        const val DURATION = 250L
    }
}
