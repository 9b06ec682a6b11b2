/*
 * A countdown screen shown before switching to the profile passed as an extra. onStart either
 * switches after 500 ms, when the immediate-switch setting is on, or starts a thread that posts 20
 * messages 300 ms apart. The handler adds 5 per message and switches once progress reaches its
 * maximum. onStop cancels the countdown and can reopen the lock screen. The static switchProfile
 * reads ProfileProps and switches with its fastSwitch flag, showing any error as a toast.
 */
package fennevio.apps.switchme.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.RootedActivity;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ProfileProps;

import tiny.lib.ads.AdInjector;
import tiny.lib.misc.UiThread;
import tiny.lib.misc.annotations.Layout;
import tiny.lib.misc.annotations.ViewById;

@Layout("R.layout.activity_switch")
public class SwitchActivity extends RootedActivity {
	@ViewById("R.id.progress_switch") ProgressBar progress;
	@ViewById("R.id.switch_text") TextView switchText;
	/**
	 * Shared by the countdown thread and the handler. It is cleared by onStop or once the progress
	 * fills, and both sides stop acting when it is false.
	 */
	boolean running = false;
	Thread countdown;

	boolean showLockOnCancel = false;

	Profile profile;

	
	/**
	 * Errors from loading the props or from the switch itself end up as a long toast with the
	 * exception message.
	 */
	public static void switchProfile(final Context context, final Profile profile) {
		ProfileManager.getInstance().getProps().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Observer() {
				@Override
				public void onSubscribe(final Disposable d) {
				}

				@Override
				public void onError(final Throwable e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onNext(final Object o) {
					applyProps((ProfileProps) o);
				}

				public void applyProps(ProfileProps props) {
					try {
						ProfileManager.getInstance().switchProfile(profile, props.fastSwitch);
					} catch (final Throwable e) {
						final String message = e.getMessage();
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onComplete() {
				}
			});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntentExtras();
		if (extras != null) {
			profile = extras.getParcelable("switchme_profile");
			showLockOnCancel = extras.getBoolean("show_lock_on_cancel");
			// A lastSwitched of 0 selects the text for a profile never switched to before.
			if (profile.lastSwitched == 0) {
				switchText.setText(R.string.wait_before_switching_new);
			} else {
				switchText.setText(R.string.wait_before_switching);
			}
		}
		getAdInjector().showBanner(this, AdInjector.BannerPosition.Bottom);
	}

	@Override
	public void onStart() {
		super.onStart();
		Toast.makeText(this,
				getString(R.string.toast_switching_launched),
				Toast.LENGTH_SHORT).show();

		progress.setProgress(0);

		if (AppSettings.isSwitchImmediately()) {
			// Drops the last line of the wait message by appending every line but the final one,
			// each followed by a newline. For example, "A\nB\nC" becomes "A\nB\n".
			final String[] msg = UiThread.getString(R.string.wait_before_switching).split("\\n");
			final StringBuilder newMsg = new StringBuilder();
			for (int i = 0; i < msg.length - 1; i++) {
				newMsg.append(msg[i]).append("\n");
			}
			switchText.setText(newMsg.toString());
			UiThread.runDelayed(new Runnable() {
				@Override
				public void run() {
					progress.setIndeterminate(true);
					switchProfile(SwitchActivity.this, profile);
				}
			}, 500);
		} else {

			final Thread countdownThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 20 ticks of 300 ms take about 6 s, and 20 × 5 = 100, which fills a bar
						// with the default maximum of 100.
						for (int i = 0; i < 20; i++) {
							if (!running) {
								break;
							}
							Thread.sleep(300);
							// Progress is updated through the handler because views may only be
							// changed on the main thread.
							handler.sendMessage(handler.obtainMessage());
						}
					} catch (final Throwable th) {
						// ignored
					}
				}
			});
			running = true;
			countdown = countdownThread;
			countdownThread.start();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Toast.makeText(this,
				getString(R.string.toast_switching_interrupted),
				Toast.LENGTH_SHORT).show();
		// Clearing running stops both the loop and the handler; messages still queued after this
		// are ignored. The interrupt wakes the sleeping thread, and the thread swallows the
		// resulting exception.
		running = false;
		if (countdown != null) {
			countdown.interrupt();
		}
		if (showLockOnCancel) {
			LockScreen.start(this, AppSettings.isShowBeforeKg(),
					AppSettings.isKeyguardDisabled(), AppSettings.isDimStatusBar());
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message m) {

			if (running) {
				progress.incrementProgressBy(5);
				if (progress.getProgress() >= progress.getMax()) {
					// running is cleared before switching so that no later message triggers a
					// second switch.
					running = false;
					switchProfile(SwitchActivity.this, profile);
				}
			}
		}
	};
}
