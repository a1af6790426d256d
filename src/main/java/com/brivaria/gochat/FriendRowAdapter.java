package com.brivaria.gochat;

import android.graphics.drawable.Drawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rows of the friend list. Only the avatar frame tag that ThemesHelper reads lives here.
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

}
