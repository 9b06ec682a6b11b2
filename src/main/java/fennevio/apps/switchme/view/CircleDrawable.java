/*
 * Draws a bitmap cropped to a circle whose diameter is the bounds height. The bitmap, its shader
 * and the paint are created lazily in a chain: the paint needs the shader, and the shader needs
 * the bitmap. When the bounds change, onBoundsChange scales the bitmap so it covers the circle,
 * centres it and rebuilds the circle path. draw then only fills that path with the shader paint.
 * Alpha and colour filter changes go both to the superclass and to the paint.
 */
package fennevio.apps.switchme.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public class CircleDrawable extends InsetDrawable {

	/**
	 * Shared empty path that resetPath copies into clipPath, so the old circle is dropped before
	 * the new one is added.
	 */
	private static final Path emptyPath = new Path();

	public CircleDrawable(BitmapDrawable source) {
		super(source, 0);
		this.source = source;
	}

	private final BitmapDrawable source;
	/**
	 * Shape filled by draw. It stays empty until bounds with positive width and height arrive, so
	 * nothing shows before then.
	 */
	private final Path clipPath = new Path();

	private final Lazy bitmapLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE,
			new Function0() {
				@Override
				public Bitmap invoke() {
					return source.getBitmap();
				}
			});

	/**
	 * CLAMP repeats the edge pixels beyond the bitmap. The local matrix set in onBoundsChange
	 * decides where the bitmap lands.
	 */
	private final Lazy shaderLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE,
			new Function0() {
				@Override
				public BitmapShader invoke() {
					return new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				}
			});

	/**
	 * Because the paint carries the shader, filling any shape paints bitmap pixels. Creating it
	 * forces the shader and bitmap to be created first.
	 */
	private final Lazy paintLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE,
			new Function0() {
				@Override
				public Paint invoke() {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setShader(getShader());
					return paint;
				}
			});

	private Bitmap getBitmap() {
		return (Bitmap) bitmapLazy.getValue();
	}

	private BitmapShader getShader() {
		return (BitmapShader) shaderLazy.getValue();
	}

	private Paint getPaint() {
		return (Paint) paintLazy.getValue();
	}

	protected final void resetPath() {
		clipPath.set(emptyPath);                           // Reset to an empty path
		this.buildCirclePath(clipPath);
	}

	/**
	 * The radius is half the height, so bounds wider than tall give a circle centred horizontally
	 * that spans only the height. Subclasses may override this to build a different shape.
	 */
	protected void buildCirclePath(Path path) {
		Rect bounds = getBounds();
		path.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.height() / 2.0f,
				Path.Direction.CW);
		path.close();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
			final int outSize = bounds.height();

			Rect srcBounds = this.source.getBounds();           // Get the default bounds
			srcBounds.set(0, 0, this.source.getIntrinsicWidth(), source.getIntrinsicHeight());
			// Scales the shorter intrinsic side to the height so the image covers the circle.
			// Example: 200x100 intrinsic at height 50 gives 0.5 and the rect 0,0,100,50.
			// centerRect then shifts it by 25 to -25,0,75,50, cropping 25 px on each side.
			float scale =
					outSize / (float) Math.min(srcBounds.height(), srcBounds.width());

			this.scaleRect(srcBounds, scale);
			this.centerRect(srcBounds, outSize);

			// The shader draws the bitmap's pixels into the scaled source bounds, centred under the circle.
			Matrix matrix = new Matrix();
			matrix.setRectToRect(new RectF(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), new RectF(srcBounds), Matrix.ScaleToFit.FILL);
			// Moves the outSize square from the origin so it is centred horizontally in the bounds
			// and aligned to their top, matching the circle from buildCirclePath.
			matrix.postTranslate(bounds.exactCenterX() - outSize / 2.0f, bounds.top);
			getShader().setLocalMatrix(matrix);

			// build/update circle path
			this.resetPath();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(this.clipPath, getPaint());
	}

	@Override
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		super.setColorFilter(color, mode);
		// Needed because draw uses only this paint and never calls super.draw.
		getPaint().setColorFilter(new PorterDuffColorFilter(color, mode));
	}

	@Override
	public int getOpacity() {
		// Everything outside the circle is left transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
		getPaint().setColorFilter(cf);
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		getPaint().setAlpha(alpha);
	}

	@Override
	public void clearColorFilter() {
		super.clearColorFilter();
		getPaint().setColorFilter(null);
	}

	@Override
	public int getIntrinsicWidth() {
		// Reports a square of the smaller side, matching the circular crop.
		return Math.min(super.getIntrinsicWidth(), super.getIntrinsicHeight());
	}

	@Override
	public int getIntrinsicHeight() {
		return Math.min(super.getIntrinsicWidth(), super.getIntrinsicHeight());
	}

	@Override
	public int getMinimumHeight() {
		return Math.min(super.getMinimumWidth(), super.getMinimumHeight());
	}

	@Override
	public int getMinimumWidth() {
		return Math.min(super.getMinimumWidth(), super.getMinimumHeight());
	}

	@SuppressWarnings("deprecation")
	@Override
	public Region getTransparentRegion() {
		return super.getTransparentRegion();
	}

	private Rect scaleRect(Rect rect, float scale) {
		rect.left = Math.round(rect.left * scale);
		rect.top = Math.round(rect.top * scale);
		rect.right = Math.round(rect.right * scale);
		rect.bottom = Math.round(rect.bottom * scale);
		return rect;
	}

	private Rect centerRect(Rect rect, int containerWidth) {
		// Shifts by half the size difference in each axis. Integer division truncates, so an odd
		// difference such as 101-50 moves by 25 and leaves a one-pixel bias.
		int widthOff = (rect.width() - containerWidth) / 2;
		int heightOff = (rect.height() - containerWidth) / 2;

		rect.left -= widthOff;
		rect.right -= widthOff;
		rect.top -= heightOff;
		rect.bottom -= heightOff;

		return rect;
	}
}
