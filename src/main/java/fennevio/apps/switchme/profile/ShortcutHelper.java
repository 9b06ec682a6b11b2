/*
 * A set of static helpers for the app's UI, plus a lazily created context-wrapping singleton. It
 * covers MD5 hex hashing, the size of the /data partition, date formatting, showing a progress
 * dialog, starting the switch screen, and bitmap cropping. createShortcut puts these together for
 * one profile: when the Observable is subscribed, addShortcutIcon builds a circular icon with
 * scaleCenterCrop and toCircle. It then broadcasts removal of any matching launcher shortcut,
 * broadcasts the install, and emits the add intent.
 */
package fennevio.apps.switchme.profile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import common.app.locator.ServiceLocator;

import com.squareup.picasso.Picasso;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.DetailsActivity;
import fennevio.apps.switchme.activity.SwitchActivity;
import fennevio.apps.switchme.fragment.ProgressDialogFragment;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import tiny.lib.misc.App;
import tiny.lib.misc.util.BitmapUtils;
import tiny.lib.misc.util.IntentFactory;

public class ShortcutHelper extends ContextWrapper {

	private final static Charset UTF8 = Charset.forName("utf8");

	/**
	 * One shared digest, or null when MD5 is unavailable, in which case md5Hex returns "". md5Hex
	 * is synchronized because the digest holds state between updates.
	 */
	private static MessageDigest md5Digest = createMd5Digest();

	private static synchronized MessageDigest createMd5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized String md5Hex(String s) {
		if ((md5Digest == null) || (s == null))
			return "";

		// Signum 1 makes the digest read as unsigned, and %032x pads to 32 hex digits, so a digest
		// that starts with the byte 0x0a keeps its leading "0a".
		return String.format("%032x",
				new BigInteger(1, md5Digest.digest(toBytes(s))));
	}

	/**
	 * Uses the default charset; the fallback keeps the first s.length() bytes of the UTF-8
	 * encoding.
	 */
	public static byte[] toBytes(String s) {
		try {
			return s.getBytes();
		} catch (Exception e) {
			ByteBuffer bbuf = UTF8.encode(s);
			byte[] arr = new byte[s.length()];
			bbuf.get(arr, 0, s.length());
			return arr;
		}
	}

	private ShortcutHelper(Context context) {
		super(context);
	}

	private static ShortcutHelper instance = null;

	/**
	 * Built on first call around the application context, not the caller's context.
	 */
	public static ShortcutHelper getInstance() {
		return instance != null ? instance : (instance = new ShortcutHelper(
				App.getContext()));
	}

	public long getTotalBytes() {
		StatFs ds = new StatFs("/data");
		// Casting before multiplying keeps large partitions from overflowing int: 4,000,000 blocks
		// of 4096 bytes is 16,384,000,000, which is beyond int range.
		return (long) ds.getBlockCount() * ds.getBlockSize();
	}

	public static CharSequence getRelativeTime(Context context, long time,
			long minResolution, long transitionResolution, int units) {
		// A time of 0 means the event never happened and shows the "never" string.
		if (time == 0) {
			return App.getContext().getString(R.string.never);
		} else {
			long nowMs = System.currentTimeMillis();
			long thenMs = time;

			long dt = Math.abs(nowMs - thenMs);
			if (transitionResolution <= DateUtils.WEEK_IN_MILLIS) {
				int dayOrder = transitionResolution < DateUtils.DAY_IN_MILLIS ? -1
						: transitionResolution == DateUtils.DAY_IN_MILLIS ? 0 : 1;
			}
			// Spans beyond minResolution are shown as a numeric date that includes the year.
			return DateUtils.getRelativeTimeSpanString(time, nowMs, minResolution,
					DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
		}
	}

	public static String formatDateTime(long time) {
		CharSequence date = DateFormat.getMediumDateFormat(App.getContext())
				.format(time);
		// Only the medium date is put into the string format; there is no time-of-day part.
		return App.getString(R.string.fmt_medium_date_time, new Object[]{date});
	}

	public static ProgressDialogFragment showProgress(FragmentManager fm,
			Fragment target) {
		ProgressDialogFragment f = ProgressDialogFragment.newInstance();
		f.setTargetFragment(target, 0);
		// The dialog is added under the tag "0".
		f.show(fm, String.valueOf(0));
		return f;
	}

	public static void startSwitch(Context c, Profile p, boolean addLockOnCancel) {
		c.startActivity(IntentFactory.create(SwitchActivity.class)
				.putExtra("switchme_profile", p)
				.putExtra("show_lock_on_cancel",
						addLockOnCancel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Note the parameter order, height before width. Cropping a 200x100 source to 50x50: xScale
	 * 0.25 and yScale 0.5 give scale 0.5, so the scaled size is 100x50 with left -25 and top 0,
	 * and 25 px are cut from each side.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight,
			int newWidth) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		// Compute the scaling factors to fit the new height and width,
		// respectively.
		// To cover the final image, the final scaling will be the bigger
		// of these two.
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		float scale = Math.max(xScale, yScale);

		// Now get the size of the source bitmap when scaled
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		// Let's find out the upper left coordinates if the scaled bitmap
		// should be centered in the new size give by the parameters
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		// The target rectangle for the new, scaled version of the source
		// bitmap will now
		// be
		RectF targetRect = new RectF(left, top, left + scaledWidth, top
				+ scaledHeight);

		// Finally, we create a new bitmap of the specified size and draw our
		// new,
		// scaled bitmap onto it.
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
				source.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, null);

		return dest;
	}

	/**
	 * Draws an opaque circle with radius width/2 at the center, then paints the bitmap with SRC_IN
	 * so that only pixels inside the circle stay; ARGB_8888 keeps the corners transparent.
	 */
	public static Bitmap toCircle(Bitmap bmp){
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);

		return output;
	}
	
	public static Observable<Intent> createShortcut( final Context context,
			final Profile profile) {
		return Observable.create(new ObservableOnSubscribe<Intent>() {
					// All the work, including a blocking icon load, runs on whatever thread
					// subscribes.
					public void subscribe(ObservableEmitter<Intent> emitter) {
						Intent addIntent = new Intent();
						Intent removeIntent = new Intent();

						Intent shortcutIntent = new Intent(context,
								DetailsActivity.class);
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						shortcutIntent.putExtra("profile_id", profile.id);
						
						addIntent.putExtra("duplicate", true);

						// Launcher icon size in pixels, used for both sides of the square icon.
						int size = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
						
						addShortcutIcon(addIntent, removeIntent, size, profile.getIconUri(), context, profile);

						// Add the shortcut name and intent.
						addIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_NO_HISTORY
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								shortcutIntent);

							 	addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								profile.name);
							 	addIntent.putExtra("profile_id", profile.id);
							 	
							 	// Salt the URI with the profile name and icon.
							 	String salt = profile.getIconUri() == null
							 	? "null" : profile.getIconUri().toString();
							 	shortcutIntent.setData(Uri.fromParts(
							 	"switchme", "",
							 	"" + (profile.name + salt).hashCode()));
							 	// The removal broadcast carries the same target intent as the
							 	// install, so the launcher can match the existing shortcut.
							 	removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							 			shortcutIntent);
							 	
							 	removeIntent.putExtra("profile_id", profile.id);
							 	removeIntent
							 	.setAction(
							 	       "com.android.launcher.action.UNINSTALL_SHORTCUT");

						
							// The uninstall is sent before the install so the profile's shortcut
							// is replaced instead of added again.
							context.sendBroadcast(removeIntent);  
							addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						
						// Attempt to add the shortcut.

						context.sendBroadcast(addIntent);
						
						emitter.onNext(addIntent);
						emitter.onComplete();
					}
				});
	}

	/**
	 * Covers three cases: a "switchme" URI is loaded synchronously through Picasso and set on
	 * addIntent only; any other URI uses the profile's custom image file if it exists; a null URI
	 * uses the default user drawable. An IOException leaves the icon unset.
	 */
	private static void addShortcutIcon(Intent addIntent,
			Intent removeIntent, int size, Uri uri, Context c,
			Profile profile) {
		if (uri != null) {
			if (uri.getScheme().equals("switchme")) {
				try {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
							toCircle(ServiceLocator.getInstance().get(Picasso.class)
									.load(uri).resize(size, size)
									.centerCrop().get()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// iconCustomImage must be non-null here; a missing file leaves both intents
				// without an icon.
				if (!profile.iconCustomImage.isEmpty() && new File(profile.iconCustomImage).exists()) {
					Bitmap icon = toCircle(scaleCenterCrop(BitmapUtils.decodeFile(profile.iconCustomImage),
							size, size));
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
							icon);
					removeIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
							icon);
				}
			}
		} else {
			Bitmap icon = toCircle(scaleCenterCrop(BitmapUtils.decodeResource(c.getResources(),
					R.drawable.icon_user_default), size, size));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
					icon);
			removeIntent
					.putExtra(Intent.EXTRA_SHORTCUT_ICON,
							icon);
		}

	}
}
