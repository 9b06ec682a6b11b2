/*
 * Shows the stored profiles as cards in a recycler list and reloads them on every resume. A tap
 * acts in one of two ways chosen by shortcutMode. When it is false, a shortcut intent is built for
 * the profile, set as the activity's result, and the activity finishes. When it is true, the
 * active profile is fetched and a switch dialog opens unless the tapped profile is already active.
 * The adapter and the inner view holders share the fragment's profiles list and index it by
 * position.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.BaseFragment;
import fennevio.apps.switchme.base.MyLinearLayoutManager;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;
import fennevio.apps.switchme.view.AutoFitRecyclerView;

import java.util.List;

import tiny.lib.misc.annotations.BindView;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.util.NumberUtils;

@ContentView(layout = "R.layout.profile_list_fragment")
public class ProfileListFragment extends BaseFragment {

	/**
	 * Bound from the layout and given its layout manager in onViewCreated.
	 */
	@BindView(id = "R.id.recyclerView")
	AutoFitRecyclerView recyler;

	private ProfileAdapter adapter;

	/**
	 * Replaced on each load and read by the adapter and the view holders by adapter position.
	 */
	List<Profile> profiles;

	/**
	 * False until enterShortcutMode runs. It is read when the view is created and on each tap.
	 */
	private boolean shortcutMode;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyler.setLayoutManager(new MyLinearLayoutManager(getActivity()));

        // The hint toast shows only outside shortcut mode, where a tap builds a shortcut.
        if(!shortcutMode) {
		    Toast.makeText(getActivity(), getString(R.string.toast_hint_add_shortcut), Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume. onNext stores the list and onComplete then installs a fresh adapter over
		// it, so the adapter never sees a half-set list.
		ProfileManager.getInstance().getProfiles()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Profile>>() {


                    @Override
                    public void onNext(List<Profile> value) {
                        setProfiles(value);
                    }

                    @Override
                    public void onComplete() {
                        // A new adapter is set after every completed load, so the list reflects
                        // the profiles stored in onNext.
                        adapter = new ProfileAdapter();
                        recyler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

			@Override
			public void onError(Throwable e) {
			}

                    void setProfiles(List<Profile> value) {
                        profiles = value;
                    }
        });
	}

	/**
	 * Sets the tap action to switching. It also lets a touch outside finish the activity and gives
	 * the list a 300 dp width with wrap-content height. The FrameLayout params imply that recyler
	 * sits in a FrameLayout, and since recyler is touched here the view must already be bound.
	 */
	public void enterShortcutMode() {
		shortcutMode = true;
		getActivity().setFinishOnTouchOutside(true);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				NumberUtils.dpToPx(300), FrameLayout.LayoutParams.WRAP_CONTENT);
		recyler.setLayoutParams(lp);
	}

	public class ProfileViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public final TextView nameText;
		public final TextView adminText;
		public final TextView lastSwitchedText;
		public final TextView createdText;
		public final ImageView iconView;

		public ProfileViewHolder(View view) {
			super(view);
			// The whole row is the click target.
			view.setOnClickListener(this);
			nameText = view.findViewById(R.id.text_profile_name);
			adminText = view.findViewById(R.id.text_admin);
			lastSwitchedText = view
					.findViewById(R.id.text_last_switched);
			createdText = view.findViewById(R.id.text_create_date);
			iconView = view.findViewById(R.id.imageView);
		}

		@Override
		public void onClick(View view) {
			if (!shortcutMode) {
				// The adapter position indexes the same profiles list the adapter binds from.
				returnProfile(profiles.get(getAdapterPosition()));
			} else {
				// The active profile is fetched first so the tapped one can be compared with it.
				ProfileManager
						.getInstance()
						.getActiveProfile()
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Observer<Profile>() {

							@Override
							public void onNext(Profile value) {
								switchTo(value);
							}

							void switchTo(Profile activeProfile) {
								// The position is read when the active profile arrives, not at the
								// moment of the tap.
								requestSwitch(
										profiles.get(getAdapterPosition()),
										activeProfile);

							}

							@Override
							public void onSubscribe(Disposable d) {
							}

							@Override
							public void onError(Throwable e) {
							}

							@Override
							public void onComplete() {
							}
						});

			}
		}
	}

	/**
	 * A profile with the same id as the active one gets an error toast. Any other profile opens
	 * the switch dialog on the activity's fragment manager.
	 */
	public void requestSwitch(Profile profile, Profile activeProfile) {
        if(!profile.hasSameId(activeProfile)) {
            SwitchDialogFragment.newInstance(getString(R.string.dialog_title_switch), getString(R.string.dialog_text_switch), profile)
                    .switchProfile(profile, getActivity().getSupportFragmentManager());
        }
        else
            Toast.makeText(getActivity(), getString(R.string.error_message_switch_active_profile), Toast.LENGTH_SHORT).show();
    }

    /**
     * The shortcut intent becomes the RESULT_OK result. The activity finishes only from onComplete, not
     * from the error handler.
     */
    private void returnProfile(final Profile profile) {
        // The shortcut is built on the io scheduler and delivered on the main thread, where the
        // activity result is set.
        ShortcutHelper.createShortcut(getActivity(), profile).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable t) {
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Intent>() {

                    @Override
                    public void onNext(Intent value) {
                        // onNext sets the result before onComplete finishes the activity, so the
                        // activity finishes carrying that intent.
                        applyResult(value);
                    }

                    @Override
                    public void onComplete() {
                        getActivity().finish();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    void applyResult(Intent value) {
                        getActivity().setResult(Activity.RESULT_OK, value);
                    }

                });
    }

    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

		public ProfileViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_card, parent, false);
            // Each card's profile menu is hidden in this list.
            rowView.findViewById(R.id.profile_menu).setVisibility(View.GONE);
            return new ProfileViewHolder(rowView);
        }

		@Override
		public void onBindViewHolder(ProfileViewHolder holder, int position) {
            Profile profile = profiles.get(position);
            holder.nameText.setText(profile.name);
            if(profile.admin) {
                holder.adminText.setText(getActivity()
                        .getString(R.string.is_admin));
                holder.adminText.setVisibility(View.VISIBLE);
            }
            else {
                holder.adminText.setVisibility(View.GONE);
            }
            // A lastSwitched of 0 shows the never text. Any other value is shown as relative time
            // through ShortcutHelper, with second and day spans and flags 0.
            if(profile.lastSwitched == 0)
                holder.lastSwitchedText.setText(getActivity()
                        .getString(R.string.never));
            else
                holder.lastSwitchedText.setText(getActivity()
                        .getString(R.string.fmt_last_switch, ShortcutHelper
                                .getRelativeTime(getActivity(), profiles
                                                .get(position).lastSwitched,
                                        DateUtils.SECOND_IN_MILLIS,
                                        DateUtils.DAY_IN_MILLIS, 0)));
            // The created time is formatted by ShortcutHelper.formatDateTime.
            holder.createdText.setText(getActivity().getString(
                    R.string.fmt_created, ShortcutHelper
                            .formatDateTime(profiles.get(
                                    position).created)));
            // The icon source is picked in order: the icon uri if present, the default drawable
            // when iconIndex is 0, and otherwise iconIndex passed to load as is. For example, a
            // null uri with iconIndex 0 shows the default icon. Every branch crops to a 128 dp
            // square and falls back to the default icon for both placeholder and error.
            Uri uri = profile.getIconUri();
            if(uri != null) {
                getImageManager().load(uri)
                        .resize(NumberUtils.dpToPx(128), NumberUtils.dpToPx(128))
                        .centerCrop()
                        .placeholder(R.drawable.icon_user_default)
                        .error(R.drawable.icon_user_default)
                        .into(holder.iconView);
            }
            else if(profile.iconIndex == 0) {
                getImageManager().load(R.drawable.icon_user_default)
                        .resize(NumberUtils.dpToPx(128), NumberUtils.dpToPx(128))
                        .centerCrop()
                        .placeholder(R.drawable.icon_user_default)
                        .error(R.drawable.icon_user_default)
                        .into(holder.iconView);
            }
            else {
                getImageManager()
                        .load(profile.iconIndex)
                        .resize(NumberUtils.dpToPx(128), NumberUtils.dpToPx(128))
                        .centerCrop()
                        .placeholder(R.drawable.icon_user_default)
                        .error(R.drawable.icon_user_default)
                        .into(holder.iconView);
            }
        }

		@Override
		public int getItemCount() {
			// Shows no rows while profiles is still null.
			return profiles == null ? 0 : profiles.size();
		}

	}

}
