package com.brivaria.gochat;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.themes.ThemesHelper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rows of the friend list: avatar in its frame, name, status text and state icon of a contact.
 * Avatars with a new hash are fetched on the avatar thread; onAvatarLoaded runs on the main thread
 * after each fetch.
 */
public class FriendRowAdapter {

	/**
	 * Tag of a row's avatar frame: the frame it shows (ThemesHelper.MENU_STATE_*), the theme it was
	 * set under and the full frame built for that theme. A new tag shows no frame yet.
	 */
	public static class FrameTag {

		public final AtomicInteger mode = new AtomicInteger(-1);
		public final AtomicInteger theme = new AtomicInteger(GtokApplication.currentTheme);
		public Drawable frameFull;

		public FrameTag(Drawable frameFull) {
			this.frameFull = frameFull;
		}
	}

	private static class ViewHolder {
		View frame;
		ImageView avatar;
		TextView name;
		TextView status;
		ImageView state;
	}

	private final Activity mActivity;
	private final LayoutInflater mInflater;
	private final Runnable mOnAvatarLoaded;
	// Contact id -> avatar hash fetched or being fetched, so each hash is asked for once.
	private final HashMap<String, String> mRequestedAvatars = new HashMap<String, String>();

	public FriendRowAdapter(Activity activity, Runnable onAvatarLoaded) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mOnAvatarLoaded = onAvatarLoaded;
	}

	/**
	 * The theme's icon of a Go!Chat state: 0 available, 2 busy, 5 offline, any other away.
	 */
	public static Drawable getStateDrawable(int state) {
		switch (state) {
		case 0:
			return ThemesHelper.get_st_available();
		case 2:
			return ThemesHelper.get_st_busy();
		case 5:
			return ThemesHelper.get_st_offline();
		default:
			return ThemesHelper.get_st_away();
		}
	}

	public View getView(Person person, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_list_row, parent, false);
			holder = new ViewHolder();
			holder.frame = convertView.findViewById(R.id.row_avatar_frame);
			holder.avatar = (ImageView) convertView.findViewById(R.id.row_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.row_name);
			holder.status = (TextView) convertView.findViewById(R.id.row_status);
			holder.state = (ImageView) convertView.findViewById(R.id.row_state);
			Resources res = mActivity.getResources();
			holder.frame.setTag(new FrameTag(ThemesHelper.get_ic_frame_avatar_friendlist()));
			holder.name.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT));
			holder.status.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_TEXT));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ThemesHelper.set_ic_frame_avatar_friendlist_full(holder.frame);
		holder.avatar.setImageBitmap(getAvatar(person));
		holder.name.setText(person.getName());
		String status = person.getSubnick();
		holder.status.setText(status != null ? status : "");
		holder.status.setVisibility(status != null && status.length() > 0 ? View.VISIBLE : View.GONE);
		holder.state.setImageDrawable(getStateDrawable(person.getState()));
		convertView.setBackgroundResource(person.getState() == 5 ? GtokApplication.RES_BG_FRIENDLIST_COLOR_OFFLINE
				: GtokApplication.RES_BG_FRIENDLIST_COLOR_ONLINE);
		return convertView;
	}

	/**
	 * The avatar to show now. One whose hash is new is fetched in the background.
	 */
	private Bitmap getAvatar(final Person person) {
		final String hash = person.mHashAvatar;
		final GtokApplication application = GtokApplication.getInstance();
		if (hash != null && (person.mHashChanged || person.mAvatar == null)
				&& !hash.equals(mRequestedAvatars.get(person.mId)) && application.avatarHelper != null) {
			mRequestedAvatars.put(person.mId, hash);
			final AvatarHelper avatarHelper = application.avatarHelper;
			application.runInThread(new Runnable() {
				public void run() {
					avatarHelper.fetchAvatarBitmap(person);
					mActivity.runOnUiThread(mOnAvatarLoaded);
				}
			});
		}
		return person.getAvatarBitmap();
	}

}
