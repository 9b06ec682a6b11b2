/*
 * Draws a single horizontal bar split into coloured segments, one per entry, followed by the
 * unused remainder in a background colour. Each segment's width is its fraction of the padded
 * content width, raised to a minimum size for non-zero fractions. In right-to-left layouts the
 * segments grow from the right edge instead. An entry that would run past the end is clipped, and
 * the remainder is then skipped.
 */
package fennevio.apps.switchme.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import fennevio.apps.switchme.R;

import java.util.Collection;

public class PercentageBarChart extends View {

	/**
	 * compareTo orders entries by position, but onDraw does not sort them; it draws them in the
	 * collection's iteration order.
	 */
	public static class BarEntry implements Comparable {
		public final int position;
		public final float fraction;
		public final Paint paint;

		@Override
		public int compareTo(Object o) {
			return comparePosition((BarEntry) o);
		}

		protected BarEntry(int position, float fraction, Paint paint) {
			this.position = position;
			this.fraction = fraction;
			this.paint = paint;
		}

		public int comparePosition(BarEntry other) {
			return this.position - other.position;
		}
	}

	public static BarEntry createEntry(int position, float fraction, int color) {
		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		return new BarEntry(position, fraction, p);
	}

	private final Paint paint = new Paint();

	/**
	 * Floor in pixels for any non-zero entry, read from minTickWidth with a default of 1.
	 */
	private int minBarSize = 1;

	public PercentageBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PercentageBarChart);
		minBarSize = styledAttributes.getDimensionPixelSize(R.styleable.PercentageBarChart_minTickWidth, 1);
		int barColor = styledAttributes.getColor(R.styleable.PercentageBarChart_emptyColor, Color.BLACK);
		styledAttributes.recycle();

		paint.setColor(barColor);
		paint.setStyle(Paint.Style.FILL);
	}

	private Collection<BarEntry> entries;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int paddingStart = getPaddingLeft();
		final int paddingEnd = getWidth() - getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getHeight() - getPaddingBottom();
		final int width = paddingEnd - paddingStart;

		final boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;

		if (rtl) {
			float left = paddingEnd;
			if (entries != null) for (BarEntry be : entries) {
				// A zero fraction draws nothing, while a tiny one is widened. With width 200 and
				// minBarSize 4, a fraction of 0.5 gives 100 and 0.01 gives max(4, 2) = 4.
				float barMin = be.fraction == 0 ? 0 : Math.max(minBarSize, width * be.fraction);
				float nextLeft = left - barMin;
				if (nextLeft < paddingStart) {
					// Entry overflows the bar: clip it and skip the background
					canvas.drawRect(paddingStart, paddingTop, left, paddingBottom, be.paint);
					return;
				} else canvas.drawRect(nextLeft, paddingTop, left, paddingBottom, be.paint);
				left = nextLeft;
			}
			// Fills whatever the entries left empty, from the content's start edge up to the last
			// segment.
			canvas.drawRect(paddingStart, paddingTop, left, paddingBottom, paint);
		} else { // LTR
			float right = paddingStart;
			if (entries != null) for (BarEntry be : entries) {
				// Same sizing as the right-to-left branch, with x growing rightward from
				// paddingStart.
				float barMin = be.fraction == 0 ? 0 : Math.max(minBarSize, width * be.fraction);
				float nextRight = right + barMin;
				if (nextRight > paddingEnd) {
					// Entry overflows the bar: clip it and skip the background
					canvas.drawRect(right, paddingTop, paddingEnd, paddingBottom, be.paint);
					return;
				} else canvas.drawRect(right, paddingTop, nextRight, paddingBottom, be.paint);
				right = nextRight;
			}
			canvas.drawRect(right, paddingTop, paddingEnd, paddingBottom, paint);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Recolours only the empty remainder of the bar; the view's own background is left
		// unchanged.
		paint.setColor(color);
	}

	public void setEntries(Collection<BarEntry> entries) {
		// Keeps the reference, which each onDraw reads. No redraw is requested here, so the change
		// shows at the next draw.
		this.entries = entries;
	}

}
