/*
 * A full-screen overlay window drawn above other apps lets the user pick a profile by dragging a
 * handle from a lock thumb onto a profile icon or onto an unlock target. show builds the window
 * flags, adds the view through the WindowManager and then calls setup, which inflates the layout,
 * loads the profile list and the active profile on the main thread, and places an ad banner.
 * Touches on the lock thumb drive a two-state drag: startDrag adds a floating handle window,
 * moveDrag moves and snaps it, and endDrag removes it before handleRelease acts on the chosen
 * target. clearInput removes both windows from the WindowManager held in the static field.
 */
package fennevio.apps.switchme.view;

import io.reactivex.Observer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import common.app.locator.ServiceLocator;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.RootMode;
import fennevio.apps.switchme.base.AuthenticationView;
import fennevio.apps.switchme.base.CoolGridView;
import fennevio.apps.switchme.base.ProfileIcons;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.ads.AdInjector;
import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;
import tiny.lib.misc.app.RendererListAdapter;
import tiny.lib.misc.layout.LayoutParamsBuilder;
import tiny.lib.misc.util.NumberUtils;

/**
 * Overlay that is both the key listener for itself and the touch listener for the lock thumb, so
 * drag and key handling share its fields.
 */
public class LockScreenView extends AuthenticationView implements View.OnKeyListener, View.OnTouchListener {

	/**
	 * NONE while idle, DRAG from a successful startDrag until endDrag; onTouch and onTouchEvent
	 * branch on it.
	 */
	enum DragState {
		NONE, DRAG
	}

    /**
     * Set by show before setup runs, because init hands it to the ad injector; cleared again in
     * clearInput.
     */
    private Activity activity;
    private DragState dragState = DragState.NONE;
    /**
     * Created on first use by startDrag or moveDrag and reused for every later drag.
     */
    private WindowManager.LayoutParams dragParams;
    /**
     * Separate window for the floating handle; non-null only between startDrag and endDrag.
     */
    private ImageView dragHandle;
    private ImageView ambiImage;
	private CoolGridView profileGrid;
	private ViewGroup lockScreenLayout;
	private ImageView lockThumb;
	private ImageView unlockThumb;
    private EditText passwordText;
    private TextView profileNameText;
    private ImageView currentProfileImage;
	/**
	 * Half the profile_icon_size integer resource, used as the search radius when looking up the
	 * grid cell under the finger.
	 */
	private int hitRadius;
	/**
	 * True while the handle is snapped to the unlock target; handleRelease uses it to pick the
	 * active profile when no grid cell is selected.
	 */
	private boolean unlockActivated;
	/**
	 * Grid cell under the handle, drawn at 1.2 scale while selected; read by handleRelease after
	 * the drag ends.
	 */
	private View selectedView;
    private LockPatternView lockPatternView;
    private ViewGroup passwordView;
    private TextView errorText;
    private View progressLock;
    private View switchHint;
    private TextView currentProfileName;

	/**
	 * Half the handle drawable's intrinsic size, stored in startDrag so moveDrag can centre the
	 * handle on the touch point.
	 */
	private int dragHalfHeight;
	private int dragHalfWidth;
	/**
	 * Copy of the emitted profile list; loadActiveProfile removes the active profile from it
	 * before giving it to the grid adapter.
	 */
	private List<Profile> profiles;
	private Profile activeProfile;
	/**
	 * Set in init; while true dispatchKeyEvent consumes volume up and down.
	 */
	private boolean volumeKeysBlocked = false;
	/**
	 * Set by handleRelease once a target is chosen; reset restores the grid only when this is
	 * true.
	 */
	private boolean switchInProgress = false;

	private final Picasso imageLoader = ServiceLocator.getInstance().get(Picasso.class);
	private AuthCallback callback;
	/**
	 * Static, so every instance shares the manager assigned in show or filled lazily by
	 * getWindowManager.
	 */
	private static WindowManager windowManager;

	public LockScreenView(Context context) {
		super(context);
	}

	/**
	 * Sums getLeft/getTop up the parent chain, skipping parents that are not Views, so the result
	 * is relative to the root of the window. Example: a view at left 10 in a parent at left 20
	 * inside one at left 5 yields rect.left 35. Scroll offsets and translations are not included.
	 */
	public static android.graphics.Rect getAbsoluteBounds(View view) {
		android.graphics.Rect rect = new android.graphics.Rect();
		rect.left = view.getLeft();
		rect.right = view.getRight();
		rect.top = view.getTop();
		rect.bottom = view.getBottom();

		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof View) {
				rect.left += ((View) parent).getLeft();
				rect.right += ((View) parent).getLeft();
				rect.top += ((View) parent).getTop();
				rect.bottom += ((View) parent).getTop();
			}
			parent = parent.getParent();
		}
		return rect;
	}

	/**
	 * Adds the overlay as a system alert window above other apps. It shows over the keyguard only
	 * when showBeforeKeyguard is set, and dismisses the keyguard only when disableKeyguard is
	 * set. setup runs after addView, so the view is already in its window when init inflates the
	 * layout.
	 */
	public static AuthenticationView show(final Activity activity, final boolean showBeforeKeyguard,
			final boolean disableKeyguard, final boolean dimStatusBar) {

		// Both branches share the wallpaper, fullscreen, not-touch-modal and dim-behind flags;
		// they differ only in FLAG_SHOW_WHEN_LOCKED.
		int overlayFlags;

		if (showBeforeKeyguard) {
			overlayFlags = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		} else {
			overlayFlags = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER | WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		}
		if (disableKeyguard) {
			overlayFlags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		}
		// The hardware acceleration flag is added only from Honeycomb onward.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			overlayFlags = overlayFlags | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		}
		// This two-argument constructor makes the window match the parent in width and height.
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, overlayFlags);

		LockScreenView lockScreen = new LockScreenView(activity);

		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		params.format = PixelFormat.TRANSPARENT;
		// With FLAG_DIM_BEHIND set above, content behind the overlay is dimmed halfway.
		params.dimAmount = 0.5f;
		// Low-profile system UI is requested only when dimStatusBar is set and the platform
		// supports it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && dimStatusBar) {
			params.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		windowManager.addView(lockScreen, params);

		// activity must be assigned before setup, since init passes it to the ad banner placement.
		lockScreen.activity = activity;
		lockScreen.setup();

		return lockScreen;
    }

	/**
	 * Registered on this view in init; it logs and consumes every key it receives.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Logger.debug("onKey");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug("onKey");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After the base reset, returns a started switch to the grid: pattern and password views are
	 * hidden and cleared, and the grid and lock thumb reappear.
	 */
	@Override
	public void reset() {
		super.reset();
		if (switchInProgress) {
			lockPatternView.setVisibility(GONE);
			lockPatternView.clearPattern();
			passwordView.setVisibility(GONE);
			passwordText.setText("");
			profileGrid.setVisibility(VISIBLE);
			lockThumb.setVisibility(VISIBLE);
		}
	}

    @Override
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * Volume keys are swallowed for both down and up events while blocked; Back first resets the
     * pickers and is still passed on to the base dispatch.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (volumeKeysBlocked) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			reset();
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Builds the view tree, wires listeners and starts the two profile loads; it needs the view to
	 * be in its window and activity set, which show arranges.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {

		hitRadius = context.getResources().getInteger(R.integer.profile_icon_size) / 2;
		
		setOrientation(VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);

		// Inflated without attaching so the root can be added with explicit fill-both-ways
		// parameters on the next line.
		lockScreenLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.new_lock_screen, this, false);
		addView(lockScreenLayout, LayoutParamsBuilder.create(LayoutParamsBuilder.FILL, LayoutParamsBuilder.FILL).build());

		// These lookups search this view's children, so they only find anything after the addView
		// above.
		profileGrid = findViewById(R.id.profile_grid);
		ambiImage = findViewById(R.id.ambi_image);
		lockThumb = findViewById(R.id.lock_thumb);
		progressLock = findViewById(R.id.progress_lock);
		lockThumb.setOnTouchListener(this);
		profileNameText = findViewById(R.id.profile_name_text);
		unlockThumb = findViewById(R.id.unlock_thumb);
		passwordView = findViewById(R.id.password_view);
		lockPatternView = findViewById(R.id.lock_pattern);
		passwordText = findViewById(R.id.password_text);
		errorText = findViewById(R.id.error_text);
		switchHint = findViewById(R.id.switch_hint);
		currentProfileName = findViewById(R.id.currentProfileName);
		currentProfileImage = findViewById(R.id.currentProfileImage);

		volumeKeysBlocked = true;

		setHapticFeedbackEnabled(true);
		setOnKeyListener(this);

		// onNext copies the list and calls onComplete itself, so the active profile is loaded
		// after each emission and again when the stream completes.
		ProfileManager.getInstance().getProfiles().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Profile>>() {
            @Override
            public void onNext(List<Profile> profileList) {
                setProfiles(profileList);
            }

            @Override
            public void onComplete() {
                loadActiveProfile();
            }

            public void setProfiles(List<Profile> profiles) {
                // Copying into a new ArrayList means the later remove of the active profile
                // changes only this view's list.
                LockScreenView.this.profiles = new ArrayList<>(profiles);
                onComplete();
            }

			// Hides the progress indicator so it does not stay on screen after a load failure.
			@Override
			public void onError(Throwable e) {
				Logger.error("LockScreen", e);
				hideProgress();
			}

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d) {

			}
		});

		// Banner goes into the adsView container of the inflated layout, using the activity stored
		// by show.
		AdInjector ads = ServiceLocator.getInstance().get(AdInjector.class, RootMode.Rooted);
		ViewGroup container = findViewById(R.id.adsView);
		ads.placeBanner(activity, container, -1, LayoutParamsBuilder.create().build(), null, null, AdInjector.BannerType.Banner, null);
	}

	private void hideProgress() {
		progressLock.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	private void loadActiveProfile() {

		ProfileManager.getInstance().getActiveProfile().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
			@Override
			public void onNext(Profile profile) {
				setActive(profile);
			}

            @Override
            public void onComplete() {
                hideProgress();
                currentProfileName.setText(activeProfile != null ? activeProfile.name : "");
                if (activeProfile != null) {
                    // The icon is loaded at 64 dp square with centre crop, and the default user
                    // icon is shown while loading and on error.
                    activeProfile.loadIcon(imageLoader).resize(NumberUtils.dpToPx(64), NumberUtils.dpToPx(64))
                            .centerCrop()
                            .placeholder(R.drawable.icon_user_default)
                            .error(R.drawable.icon_user_default)
                            .into(currentProfileImage);
                }
                // Keeps the current profile out of the grid; removing a profile that is absent, or
                // null, leaves the list unchanged.
                profiles.remove(activeProfile);
                // Each call installs a new adapter over the trimmed list.
                profileGrid.setAdapter(new RendererListAdapter<>(getContext(), profiles, 1, new ProfileIcons.ProfileRenderer(getContext())));
            }

            @Override
            public void onError(Throwable t) {
                Logger.error("LockScreen", t);
            }

            public void setActive(Profile profile) {
                activeProfile = profile;
                onComplete();
            }

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d) {

			}
		});

	}

	/**
	 * Moves the handle while dragging and reports the event consumed; it returns false only if
	 * moveDrag throws. onTouch also calls it directly.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (dragState == DragState.DRAG) {
				moveDrag(event);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lock thumb listener. An ACTION_DOWN while idle starts a drag; during a drag, ACTION_UP
	 * applies a final move, then endDrag, then handleRelease, and other actions only move. endDrag
	 * leaves selectedView and unlockActivated set, which is what lets handleRelease run after it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			if (dragState == DragState.NONE) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startDrag(event);
				}
			} else if (dragState == DragState.DRAG) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onTouchEvent(event);
					endDrag();
					handleRelease();
				} else {
					onTouchEvent(event);
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

    /**
     * Both failures show the same message; a failed pattern is also drawn in the Wrong mode. Other
     * results change nothing here.
     */
    private void showResult(AuthResult result) {
        switch (result) {
            case PASSWORD_NOT_MATCH:
                showErrorResource(R.string.error_invalid_profile_or_pwd);
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                break;
            case INVALID_PROFILE_NAME:
                showErrorResource(R.string.error_invalid_profile_or_pwd);
                break;
            default:
                break;
        }
    }

    /**
     * A resource id of 0 is ignored.
     */
    public void showErrorResource(int errorResId) {
        if (errorResId != 0) showError(getContext().getString(errorResId));
    }

    /**
     * The error stays visible for 3000 ms before the delayed task hides it again.
     */
    public void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(VISIBLE);
        UiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(INVISIBLE);
            }
        }, 3000L);
    }

    /**
     * Chooses the profile from the selected grid cell, or the active profile when only the unlock
     * target was hit. Locked non-admin profiles get a pattern view or a password field; others go
     * straight to callback.checkProfile. The switch and cancel buttons are then wired for the
     * chosen profile, and the selection is cleared.
     */
    private void handleRelease() {
		try {
			if (selectedView != null || unlockActivated) {
				Profile profile;
				if (selectedView != null) {
                    // Maps the cell back to its adapter position to get the Profile it renders.
                    profile = (Profile) profileGrid.getAdapter().getItem(profileGrid.getPositionForView(selectedView));
				} else {
					profile = getActiveProfile();
				}
                // Lets reset restore the grid if the user backs out of this switch.
                switchInProgress = true;
                lockThumb.setVisibility(GONE);
    		    if (profile.isLocked() && !profile.admin) {
                    if (profile.usesPatternOnly()) {
                        profileGrid.setVisibility(GONE);
                        lockPatternView.setVisibility(VISIBLE);
						Profile target = profile;
						lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

                            @Override
                            public void onPatternStart() {

                            }

                            @Override
                            public void onPatternCleared() {

                            }

                            @Override
                            public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
                                // Any result other than OK is shown to the user; an OK result
                                // needs no action here.
                                AuthResult result = callback.checkPattern(LockScreenView.this, target, pattern);
                                if (result != AuthResult.OK) {
                                    showResult(result);
                                }
                            }

                            @Override
                            public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

                            }
                        });
                    } else {
                        try {
                            profileGrid.setVisibility(GONE);
                            passwordView.setVisibility(VISIBLE);
                            passwordText.setText("");
                            // Focus and an implicit soft-keyboard request let the user type the
                            // password right away.
                            passwordText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
							Profile target = profile;
                            passwordText.setOnKeyListener(new OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    // Only an Enter key-down checks the password; on failure the
                                    // password view is hidden and the grid and lock thumb return.
                                    // The listener returns false on every path, so the key still
                                    // reaches the text field.
                                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        AuthResult result = callback.checkPassword(LockScreenView.this, target, getPasswordText());
                                        if (result != AuthResult.OK) {
                                            showResult(result);
                                            passwordView.setVisibility(GONE);
                                            lockThumb.setVisibility(VISIBLE);
                                            profileGrid.setVisibility(VISIBLE);
                                        } else {
                                            return false;
                                        }
                                    }
                                    return false;
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                } else {
                    // Unlocked or admin profiles skip the pickers and are checked directly; on
                    // failure the grid comes back.
                    AuthResult result = callback.checkProfile(this, profile);
                    if (result != AuthResult.OK) {
                        showResult(result);
                        passwordView.setVisibility(GONE);
                        lockThumb.setVisibility(VISIBLE);
                        profileGrid.setVisibility(VISIBLE);
                    }
                }

				Profile target = profile;
				// Rewired on every release, so the button checks the typed password against the
				// latest chosen profile.
				View button = findViewById(R.id.switch_button);
				button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            AuthResult result = callback.checkPassword(LockScreenView.this, target, getPasswordText());
                            if (result != AuthResult.OK) {
                                showResult(result);
                                passwordView.setVisibility(GONE);
                                lockThumb.setVisibility(VISIBLE);
                                profileGrid.setVisibility(VISIBLE);
                            }
                    }
                });
                // Cancel returns to the grid and hides the soft keyboard opened for the password
                // field.
                View cancelButton = findViewById(R.id.switch_cancel_button);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        passwordView.setVisibility(GONE);
                        lockThumb.setVisibility(VISIBLE);
                        profileGrid.setVisibility(VISIBLE);
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                    }
                });
			}
			// Cleared so the next drag starts with no selection and no unlock state.
			selectedView = null;
			unlockActivated = false;
		} catch (Exception e) {

		}
	}

	/**
	 * Hides the lock thumb, adds a handle image as its own window centred on the finger, enters
	 * DRAG and shows the unlock target. Example: a 96 px drawable touched at raw (300, 1200) is
	 * placed at x 252, y 1152.
	 */
	private void startDrag(MotionEvent event) {
		try {
			lockThumb.setVisibility(INVISIBLE);
			if (dragParams == null) {
				// NOT_TOUCHABLE and NOT_FOCUSABLE keep the handle window from taking touches or
				// keys; LAYOUT_NO_LIMITS lets it be placed anywhere on screen.
				dragParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			dragParams.gravity = Gravity.LEFT | Gravity.TOP;
			dragHandle = new ImageView(getContext());
			dragHandle.setImageResource(R.drawable.ic_lockscreen_handle_pressed);
            dragHalfWidth = dragHandle.getDrawable().getIntrinsicWidth() / 2;
            dragHalfHeight = dragHandle.getDrawable().getIntrinsicHeight() / 2;
            dragParams.x = (int) event.getRawX() - dragHandle.getDrawable().getIntrinsicWidth() / 2;
			dragParams.y = (int) event.getRawY() - dragHandle.getDrawable().getIntrinsicHeight() / 2;
			dragParams.format = PixelFormat.TRANSLUCENT;
			getWindowManager().addView(dragHandle, dragParams);
			dragState = DragState.DRAG;
			unlockThumb.setVisibility(VISIBLE);
		} catch (Exception e) {

		}
	}

    /**
     * Falls back to this view's context when show has not filled the shared field.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null) windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager;
    }

    /**
     * Restores the idle look: the lock thumb returns, the hint and unlock target hide, the handle
     * window is removed, and any selected cell goes back to normal scale. selectedView and
     * unlockActivated are left for handleRelease.
     */
    private void endDrag() {
		try {
			lockThumb.setVisibility(VISIBLE);
			switchHint.setVisibility(INVISIBLE);
			if (dragHandle != null) {
				getWindowManager().removeView(dragHandle);
				dragHandle = null;
			}
			dragState = DragState.NONE;
			if (selectedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				selectedView.setScaleX(1);
				selectedView.setScaleY(1);
			}
			profileNameText.setText("");
			unlockThumb.setVisibility(INVISIBLE);
			if (unlockActivated) {
				unlockThumb.setImageResource(R.drawable.ic_lockscreen_unlock_normal);
				profileNameText.setText("");
			}
		} catch (Exception e) {

		}

	}

	/**
	 * First centres the handle on the finger, then snaps it to the unlock target or to the hovered
	 * grid cell; the grid check runs last, so a cell hit overrides the unlock snap position.
	 */
	private void moveDrag(MotionEvent event) {
		try {
			if (dragHandle != null) {

				// Makes moveDrag work even if no earlier startDrag created the parameters.
				if (dragParams == null) {
					dragParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				}
				dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				dragParams.gravity = Gravity.LEFT | Gravity.TOP;
				dragParams.x = (int) event.getRawX() - dragHalfWidth;
				dragParams.y = (int) event.getRawY() - dragHalfHeight;

				android.graphics.Rect hitRect = LockScreenView.getAbsoluteBounds(profileGrid);
				android.graphics.Rect unlockRect = LockScreenView.getAbsoluteBounds(unlockThumb);

				// check for unlock

				boolean isInUnlockBox = unlockRect.contains((int) event.getRawX(), (int) event.getRawY());

				// Snap centres the handle on the unlock target. Example: target at left 800, top
				// 1500, 100 px square, handle 96 px square gives x 802, y 1502.
				if (isInUnlockBox) {
					int unlockX = unlockRect.left;
					int unlockY = unlockRect.top;
					int halfDragHandleWidth = dragHandle.getWidth() / 2;
					int halfDragHandleHeight = dragHandle.getHeight() / 2;
					dragParams.x = unlockX - halfDragHandleWidth + (unlockThumb.getWidth() / 2);
					dragParams.y = unlockY - halfDragHandleHeight + (unlockThumb.getHeight() / 2);
					// Image, "Login" label and haptic pulse fire only on the first entry, not on
					// every move inside the box.
					if (!unlockActivated) {
						unlockThumb.setImageResource(R.drawable.ic_lockscreen_unlock_activated);
						profileNameText.setText("Login");
						unlockActivated = true;
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					}
				} else {
					// Once activated, the snap holds while the finger stays right of the target's
					// left edge; moving left of it deactivates the target.
					if (unlockActivated) {
						if (event.getRawX() > unlockRect.left) {
							// just outside the box - force a snap
							int unlockX = unlockRect.left;
							int unlockY = unlockRect.top;
							int halfDragHandleWidth = dragHandle.getWidth() / 2;
							int halfDragHandleHeight = dragHandle.getHeight() / 2;
							dragParams.x = unlockX - halfDragHandleWidth + (unlockThumb.getWidth() / 2);
							dragParams.y = unlockY - halfDragHandleHeight + (unlockThumb.getHeight() / 2);
						} else {
							unlockThumb.setImageResource(R.drawable.ic_lockscreen_unlock_normal);
							profileNameText.setText("");
							unlockActivated = false;
						}
					}
				}

				// Cell lookup runs only when the finger lies inside the grid's bounds.
				if (hitRect.contains((int) event.getRawX(), (int) event.getRawY())) {
					View hoveredView;
					
					// Finds the cell near the raw touch point within hitRadius, or null if none.
					hoveredView = profileGrid.findViewAt((int) event.getRawX(), (int) event.getRawY(), hitRadius);
					
					if (hoveredView != null) {
						// On a change of cell the new one grows to 1.2, a haptic pulse fires, its
						// name is shown and the previous cell returns to normal size.
						if (!hoveredView.equals(selectedView)) {
                            Profile hitProfile = (Profile) profileGrid.getAdapter().getItem(profileGrid.getPositionForView(hoveredView));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								hoveredView.setScaleX(1.2f);
								hoveredView.setScaleY(1.2f);
							}
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
							// show the hovered profile's name
							if (hitProfile != null) {
								profileNameText.setText(hitProfile.name);
							}
							if (selectedView != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									selectedView.setScaleX(1);
									selectedView.setScaleY(1);
								}
							}
						}
						selectedView = hoveredView;
						int halfDragHandleWidth = dragHandle.getWidth() / 2;
						int halfDragHandleHeight = dragHandle.getHeight() / 2;
						// Offsets are summed over a fixed number of ancestors, four for left and
						// five for top, so this snap position assumes the cell sits at exactly
						// this depth in the layout.
						int viewLeft = hoveredView.getLeft() + ((View) hoveredView.getParent()).getLeft() + ((View) hoveredView.getParent().getParent()).getLeft()
								+ ((View) hoveredView.getParent().getParent().getParent()).getLeft();
						int viewTop = hoveredView.getTop() + ((View) hoveredView.getParent()).getTop() + ((View) hoveredView.getParent().getParent()).getTop()
								+ ((View) hoveredView.getParent().getParent().getParent()).getTop() + ((View) hoveredView.getParent().getParent().getParent().getParent()).getTop();
						dragParams.x = viewLeft - halfDragHandleWidth + (hoveredView.getWidth() / 2);
						dragParams.y = viewTop - halfDragHandleHeight + (hoveredView.getHeight() / 2);
					} else {
						if (selectedView != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								selectedView.setScaleX(1);
								selectedView.setScaleY(1);
							}
							selectedView = null;
							ambiImage.setImageDrawable(null);
						}
						profileNameText.setText("");
					}
				}

				// Applies whichever position was set above to the handle window.
				getWindowManager().updateViewLayout(dragHandle, dragParams);
			}
		} catch (Exception e) {

		}
	}



	/**
	 * Null until the active-profile load has emitted.
	 */
	@Override
	public Profile getActiveProfile() {
		return activeProfile;
	}

	/**
	 * Returns an empty string when the field or its text is null.
	 */
	public String getPasswordText() {
		return passwordText != null && passwordText.getText() != null ? passwordText.getText().toString() : "";
	}

	/**
	 * The layout is built in code, so no attributes or style are passed.
	 */
	private void setup() {
		init(getContext(), null, 0);
	}

	/**
	 * Removes the drag handle window if one exists, then the overlay itself, each in its own try
	 * so a failure on the first does not skip the second; activity is dropped afterwards.
	 */
	@Override
	public void clearInput() {
        try {
            if (dragHandle != null)
                windowManager.removeView(dragHandle);
        } catch (Exception e) { }
        try {
            windowManager.removeView(this);
        } catch (Exception e) { }
		activity = null;
	}
}
