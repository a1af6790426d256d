/*
 * Caches theme artwork read from a content provider row in static Drawable fields and gives each
 * UI element either the themed image or a bundled resource from GtokApplication's RES_* ids when
 * the theme has none. loadThemeDatabase reads the first row once per process, guarded by
 * wasLoaded, and turns each blob into a drawable through loadDrawable, loadNinePatch or
 * loadBackground; when the load throws, setAllNull clears the fields. checkThemeVersion compares
 * the row's version columns with SUPPORTED_THEME_VERSION and sends an ordered broadcast when they
 * disagree. changeThemeActivity loads the theme, saves its id in preferences and applies a
 * matching style, and the button getters build StateListDrawables whose state order decides which
 * image wins.
 */
package com.brivaria.gochat.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.brivaria.gochat.FriendRowAdapter;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.R;
import com.brivaria.gochat.tools.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every field and every method is static, so the object that getInstance returns carries no state
 * of its own; callers can reach every getter without it.
 */
public class ThemesHelper {

	/**
	 * Highest theme format this build understands. checkThemeVersion compares it with the row's
	 * theme_version column, and both broadcasts send it as VERSION_EXTRA. With the value 2, a row
	 * reporting 1 triggers a version-check broadcast, and so does a row reporting 3 whose
	 * must_update flag is set.
	 */
	public static int SUPPORTED_THEME_VERSION = 2;

	/**
	 * Set to true at the start of loadThemeDatabase, before the query runs, so each process makes
	 * one attempt whether it succeeds or fails. While it is true, checkThemeVersion returns false
	 * at once and later loadThemeDatabase calls return without reading.
	 */
	public static boolean wasLoaded = false;

	/**
	 * Theme id that changeThemeActivity uses to choose a style. Both send methods overwrite it
	 * with the currentTheme preference, which defaults to the application id; loadThemeDatabase
	 * sets it from the row's theme_id, and a failed load sets it to the application id. Zero makes
	 * changeThemeActivity leave the styles untouched.
	 */
	public static int themeId;

	/**
	 * Copied from the name column of the loaded theme row by loadThemeDatabase, which is the only
	 * place that assigns it.
	 */
	public static String themeName;

	/**
	 * Copied from the protocol_id column of the theme row by both checkThemeVersion and
	 * loadThemeDatabase, whichever runs last.
	 */
	public static int protocolId;

	/**
	 * Values of a *_type column read by loadBackground. Only BITMAP_TYPE, NINEPATCH_TYPE and
	 * TEXTURE_TYPE produce a drawable; NO_RESOURCE or any other value leaves the field null, so
	 * the matching getter falls back to the bundled image.
	 */
	public static final int NO_RESOURCE = 0;
	public static final int BITMAP_TYPE = 1;
	public static final int NINEPATCH_TYPE = 2;
	public static final int TEXTURE_TYPE = 3;

	/**
	 * Values kept in a friend row's FrameTag.mode, so the avatar-frame setters can skip resetting
	 * a background that already has the wanted shape.
	 */
	public static final int MENU_STATE_FULL = 0;
	public static final int MENU_STATE_CUT = 1;

	/**
	 * Keys of the theme intents. The two send methods put the application id in PROTOCOL_EXTRA,
	 * SUPPORTED_THEME_VERSION in VERSION_EXTRA and the stored theme id in THEME_EXTRA.
	 */
	public static final String ACTION_CHANGE_THEME = "com.brivaria.changetheme";
	public static final String VERSION_EXTRA = "themeVersion";
	public static final String THEME_EXTRA = "themeId";
	public static final String PROTOCOL_EXTRA = "protocol";
	public static final String CHANGES_EXTRA = "changes";
	
	public static final int NO_CHANGES = 0;
	public static final int DATA_CHANGES = 1;

	/**
	 * THEMES DRAWABLES
	 */
	// FRIENDLIST
	private static Drawable bg_header_friendlist_enabled;
	private static Drawable bg_header_friendlist_pressed;
	private static Drawable bg_header_friendlist_focused;
	private static Drawable bg_header_friendlist_land_enabled;
	private static Drawable bg_header_friendlist_land_pressed;
	private static Drawable bg_header_friendlist_land_focused;

	/**
	 * Group rows cycle through three backgrounds chosen by offset % 3. When a theme ships only the
	 * first one, items 2 and 3 reuse item 1.
	 */
	private static Drawable bg_group_friendlist_item_1;

	private static Drawable bg_group_friendlist_item_2;
	private static Drawable bg_group_friendlist_item_3;

	private static Drawable button_openchats_enabled;
	private static Drawable button_openchats_pressed;

	private static Drawable expand_friendlist_expanded;
	private static Drawable expand_friendlist_contracted;

	private static Drawable ic_notification_new_messages;
	private static Drawable ic_notification_new_messages_bubble;

	private static Drawable ic_clear_text;
	private static Drawable ic_search_input;

	private static Drawable ic_frame_avatar_friendlist_enabled;
	private static Drawable ic_frame_avatar_friendlist_pressed;
	private static Drawable ic_frame_avatar_friendlist_focused;
	/**
	 * The cut frame has no state list. set_ic_frame_avatar_friendlist_cut sets it directly, or
	 * sets the bundled resource id when it is null.
	 */
	private static Drawable ic_frame_avatar_friendlist_cut;

	private static Drawable input_search_left;
	private static Drawable input_search_right;

	private static Drawable st_available;
	private static Drawable st_away;
	private static Drawable st_busy;
	private static Drawable st_offline;

	// CONVERSATION
	private static Drawable button_send_conversation_enabled;
	private static Drawable button_send_conversation_pressed;
	private static Drawable button_send_conversation_focused;
	private static Drawable button_send_conversation_disabled;

	private static Drawable input_send_conversation;
	private static Drawable input_send_conversation_land;

	private static Drawable input_share;

	private static Drawable input_dialog;

	private static Drawable bg_dialog_header;
	private static Drawable bg_dialog_body;
	private static Drawable bg_dialog_no_footer;
	private static Drawable button_dialog_footer_enabled;
	private static Drawable button_dialog_footer_disabled;
	private static Drawable button_dialog_footer_pressed;
	private static Drawable button_dialog_footer_focused;

	private static Drawable button_dialog_footer_left_enabled;
	private static Drawable button_dialog_footer_left_disabled;
	private static Drawable button_dialog_footer_left_pressed;
	private static Drawable button_dialog_footer_left_focused;

	private static Drawable button_dialog_footer_right_enabled;
	private static Drawable button_dialog_footer_right_disabled;
	private static Drawable button_dialog_footer_right_pressed;
	private static Drawable button_dialog_footer_right_focused;

	private static Drawable bg_slider_menu_right;
	private static Drawable ic_slider_menu_add_favorite;
	private static Drawable ic_slider_menu_close_x;
	private static Drawable ic_slider_menu_open_chat;
	private static Drawable ic_slider_menu_edit;
	private static Drawable ic_slider_menu_remove_favorite;
	private static Drawable ic_slider_menu_user;

	private static Drawable bg_header_conversation_nick_enabled;
	private static Drawable bg_header_conversation_nick_pressed;
	private static Drawable bg_header_conversation_nick_focused;
	/**
	 * The offline header variants replace only the enabled image; the offline getters reuse the
	 * online pressed and focused fields and resources.
	 */
	private static Drawable bg_header_conversation_nick_offline_enabled;
	private static Drawable bg_header_conversation_nick_land_enabled;
	private static Drawable bg_header_conversation_nick_land_pressed;
	private static Drawable bg_header_conversation_nick_land_focused;
	private static Drawable bg_header_conversation_nick_offline_land_enabled;

	private static Drawable button_header_conversation_enabled;
	private static Drawable button_header_conversation_pressed;
	private static Drawable button_header_conversation_focused;
	private static Drawable button_header_conversation_offline_enabled;
	private static Drawable button_header_conversation_land_enabled;
	private static Drawable button_header_conversation_land_pressed;
	private static Drawable button_header_conversation_land_focused;
	private static Drawable button_header_conversation_offline_land_enabled;

	/**
	 * Like every drawable field here, null means the loaded theme row had no blob for this column,
	 * or no theme has been loaded, so the getter serves bundled art instead.
	 */
	private static Drawable ic_openchats_group;
	private static Drawable ic_favorites_group;

	private static Drawable ic_more_options_conversation;
	private static Drawable ic_camera_conversation;
	private static Drawable ic_openchats_conversation;
	private static Drawable ic_openchats_friendlist;
	private static Drawable ic_gallery_conversation;
	private static Drawable ic_smileys_conversation;
	private static Drawable ic_video_conversation;
	private static Drawable ic_people_conversation;
	private static Drawable ic_people_friendlist;
	private static Drawable ic_voice_conversation;
	private static Drawable ic_favorite_conversation_no_fav;
	private static Drawable ic_favorite_conversation_fav;

	private static Drawable bg_options_bar_conversation;
	private static Drawable bg_options_bar_conversation_land;

	private static Drawable bg_ad_conversation;
	private static Drawable bg_ad_conversation_land;
	private static Drawable bg_ad_friendlist;

	private static Drawable button_message_enabled;
	private static Drawable button_message_focused;
	private static Drawable button_message_pressed;
	private static Drawable button_message_disabled;

	private static Drawable button_dialog_enabled;
	private static Drawable button_dialog_focused;
	private static Drawable button_dialog_pressed;
	private static Drawable button_dialog_disabled;

	private static Drawable bg_send_conversation;
	private static Drawable bg_message;
	private static Drawable bg_conversation_activity;

	private static Drawable bg_openchats_bubble_friendlist;
	private static Drawable bg_openchats_bubble_friendlist_land;
	private static Drawable bg_openchats_bubble_conversation;
	private static Drawable bg_openchats_bubble_conversation_land;

	private static Drawable bg_openchats_friendlist;

	private static Drawable ic_dialog_menu_state;
	private static Drawable ic_dialog_menu_automessages;
	private static Drawable ic_dialog_menu_change_info;
	private static Drawable ic_dialog_menu_status;
	private static Drawable ic_dialog_menu_avatar;
	private static Drawable ic_dialog_menu_logout;
	private static Drawable ic_dialog_menu_more_options;

	private static Drawable ic_picture_loading_message;
	private static Drawable ic_video_message;
	private static Drawable ic_audio_play;
	private static Drawable ic_audio_pause;
	private static Drawable ic_audio_stop;
	private static Drawable ic_audio_replay;
	private static Drawable ic_audio_rec;
	private static Drawable ic_audio_trash;
	private static Drawable ic_audio_play_message;
	private static Drawable ic_audio_pause_message;

	private static Drawable ic_is_writing;

	private static Drawable bg_is_writing;

	private static Drawable bg_openchat_contact_friendlist_enabled;
	private static Drawable bg_openchat_contact_friendlist_pressed;
	private static Drawable bg_openchat_contact_friendlist_focused;

	/**
	 * The checkbox pair is only used when both halves are present, because get_cb_friendlist
	 * builds a list with no wildcard entry.
	 */
	private static Drawable cb_friendlist_checked;
	private static Drawable cb_friendlist_unchecked;

	private static Drawable bg_connection_error_conversation;
	private static Drawable button_reconnect_friendlist_enabled;
	private static Drawable button_reconnect_friendlist_disabled;
	private static Drawable button_reconnect_friendlist_pressed;

	private static Drawable ic_default_avatar;
	private static Drawable ic_frame_avatar_conversation_header;
	private static Drawable ic_frame_avatar_conversation_message;

	private static Drawable ic_warning_triangle;

	/**
	 * The progress images feed a three-layer LayerDrawable in get_bg_progress_bar instead of a
	 * state list.
	 */
	private static Drawable bg_progress_bar_empty;
	private static Drawable bg_progress_bar_fill;

	private static Drawable bg_is_writing_land;

	private static Drawable ic_network_on;
	private static Drawable ic_network_off;
	private static Drawable ic_network_pressed;

	private static Drawable ic_gps_on;
	private static Drawable ic_gps_off;
	private static Drawable ic_gps_pressed;

	private static Drawable scroll_bar;

	private static Drawable bg_send_conversation_land;

	private static Drawable ic_counter_friendlist_group;

	private static Drawable button_hole_header_enabled;
	private static Drawable button_hole_header_pressed;
	private static Drawable button_hole_header_focused;
	private static Drawable button_hole_header_disabled;

	/**
	 * Created lazily by getInstance.
	 */
	private static ThemesHelper instance = null;

	/**
	 * Both this and res are fixed when the class loads, so GtokApplication.getInstance() must
	 * already return the running application the first time ThemesHelper is touched; otherwise the
	 * getResources call on the next line throws.
	 */
	private static GtokApplication mApp = GtokApplication.getInstance();

	private static Resources res = mApp.getResources();

	/**
	 * The same preference file holds the currentTheme key written
	 * by changeThemeActivity and read by both broadcast helpers.
	 */
	private static SharedPreferences myPreferences = mApp.getSharedPreferences(
			PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);

	/**
	 * An empty state set matches every view state, so StateListDrawable picks it only when no
	 * earlier entry matched. Each getter therefore adds STATE_ENABLED last; adding it first would
	 * hide every other image.
	 */
	public static final int[] STATE_ENABLED = {};

	/**
	 * StateListDrawable takes the first entry whose set matches the view's current states, so the
	 * order of addState calls decides which image shows when a view is, for instance, pressed and
	 * focused at once.
	 */
	public static final int[] STATE_PRESSED = { android.R.attr.state_pressed

	};

	public static final int[] STATE_FOCUSED = { android.R.attr.state_focused,

	};

	/**
	 * A negative attribute means that state must be absent. This set matches only a view that is
	 * not enabled, not focused and not pressed, so a disabled view that still has focus skips it
	 * and falls through to a later entry.
	 */
	public static final int[] STATE_DISABLED = { -android.R.attr.state_enabled,
			-android.R.attr.state_focused, -android.R.attr.state_pressed, };

	/**
	 * These sets are used in pairs with no wildcard entry after them. That is why the checkbox and
	 * expand getters need both halves themed before they build a list.
	 */
	public static final int[] STATE_CHECK = { android.R.attr.state_checked };
	public static final int[] STATE_UNCHECK = { -android.R.attr.state_checked };
	public static final int[] STATE_EXPANDED = {
			android.R.attr.state_expanded, };
	public static final int[] STATE_CONTRACTED = { -android.R.attr.state_expanded, };

	/**
	 * Holds the reflected BitmapDrawable(Resources, Bitmap) constructor, resolved by getInstance
	 * and lazily by getBitmapDrawable. Reflection keeps the class loadable on platform levels
	 * where that constructor does not exist; null means it has not been resolved or the lookup
	 * failed.
	 */
	private static Constructor<BitmapDrawable> mBitmapDrawableResBitmapConstructor = null;
	private static Class[] mBitmapDrawableResBitmapSignature = { Resources.class, Bitmap.class };

	/**
	 * Creates the singleton on the first call and resolves the reflected constructor at the same
	 * time. A lookup failure is printed and leaves the constructor null, and getBitmapDrawable
	 * repeats the lookup before it needs the constructor.
	 */
	public static ThemesHelper getInstance() {

		if (instance == null) {

			instance = new ThemesHelper();

			try {

				mBitmapDrawableResBitmapConstructor = BitmapDrawable.class
						.getConstructor(mBitmapDrawableResBitmapSignature);
			} catch (SecurityException e) {
				e.printStackTrace();
				mBitmapDrawableResBitmapConstructor = null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				mBitmapDrawableResBitmapConstructor = null;
			}
		}
		return instance;
	}

	/**
	 * Sends an ordered broadcast with the CHECK_VERSION action, carrying the application id,
	 * SUPPORTED_THEME_VERSION and the saved theme id. As a side effect, the id read from
	 * preferences is stored in themeId, which is what a later changeThemeActivity call switches
	 * on. No result receiver is passed, so nothing is reported back through this method.
	 */
	public static void sendIntentCheckVersion() {

		Intent myIntent = new Intent(
				"com.brivaria.gochat.themes.CHECK_VERSION");

		myIntent.putExtra(PROTOCOL_EXTRA, mApp.getApplicationId());
		myIntent.putExtra(VERSION_EXTRA, SUPPORTED_THEME_VERSION);

		// When the currentTheme key is absent, the application's own id is used, so the broadcast
		// then reports the built-in theme.
		themeId = myPreferences.getInt("currentTheme",
				GtokApplication.getInstance().getApplicationId());

		Log.d("Themes",
				"\n\n\n\n\t\t\t ----------------------------------------- \n\t\t\t \tsendIntentCheckVersion \t \n\t\t\t \t\tthemeId= "
						+ themeId
						+ "\t \n\t\t\t \t\tPROTOCOLEXTRA= "
						+ mApp.getApplicationId()
						+ "\t \n\t\t\t ----------------------------------------- ");

		Log.d("Themes",
				"\n\n\n\n\t\t\t ----------------------------------------- \n\t\t\t \t theme almacenado en preferencias \t \n\t\t\t \t\ttheme= "
						+ themeId
						+ "  \n\t\t\t ----------------------------------------- ");

		myIntent.putExtra(THEME_EXTRA, themeId);

		// Ordered delivery hands the intent to receivers one at a time by priority, and any of
		// them may abort it. The null permission means receivers need no permission to get it.
		mApp.sendOrderedBroadcast(myIntent, null);
	}
	
	/**
	 * Carries the same three extras as sendIntentCheckVersion under the CHECK_PURCHASES action,
	 * and likewise refreshes themeId from the currentTheme preference; it writes nothing to the
	 * log.
	 */
	public static void sendIntentCheckPurchases() {

		Intent myIntent = new Intent(
				"com.brivaria.gochat.themes.CHECK_PURCHASES");

		myIntent.putExtra(PROTOCOL_EXTRA, mApp.getApplicationId());
		myIntent.putExtra(VERSION_EXTRA, SUPPORTED_THEME_VERSION);

		themeId = myPreferences.getInt("currentTheme",
				GtokApplication.getInstance().getApplicationId());

		myIntent.putExtra(THEME_EXTRA, themeId);

		mApp.sendOrderedBroadcast(myIntent, null);
	}

	/**
	 * Returns true only when a theme row exists and its version is compatible. With
	 * SUPPORTED_THEME_VERSION at 2, a row reading 2 returns true, and so does a row reading 3
	 * whose must_update is 0. A row reading 1, or 3 with must_update set, broadcasts and returns
	 * false. An empty result broadcasts too; a null cursor, an exception or an earlier
	 * loadThemeDatabase returns false without one.
	 */
	public static boolean checkThemeVersion() {

		Log.d("Themes",
				"\n\n\n\n\t\t\t ------------------------------------------- \n\t\t\t --------    checkThemeVersion     --------- \n\t\t\t ------------------------------------------- \n\n\n");

		if (wasLoaded) {
			return false;
		} else {

			Cursor cursor = null;

			try {

				// Only three columns are requested: the two version columns decide compatibility,
				// and protocol_id is copied into protocolId.
				cursor = mApp.getContentResolver().query(
						ThemesColumns.CONTENT_URI,
						new String[] { "protocol_id", "theme_version",
								"must_update" }, null, null, null);

				// ContentResolver.query gives null when no provider serves the URI. That case
				// returns false without a broadcast.
				if (cursor == null)
					return false;

				Log.d("GoChatYahoo", "\n\n\n" + "\t\t\t " + "COSAS DEL CURSOR: "
						+ "\n" + "\t\t\t\t" + "ColumnCount = "
						+ cursor.getColumnCount() + "\n" + "\t\t\t\t"
						+ "count = " + cursor.getCount());

				// Only the first row is read; any further rows are ignored.
				if (cursor.moveToFirst()) {

					Log.d("GoChatYahoo", "\n\n\n" + "\t\t\t "
							+ " moveToFirst " + "\n\n\n" + "\t\t\t");

					protocolId = cursor.getInt(cursor
							.getColumnIndex("protocol_id"));

					int databaseThemeVersion = cursor.getInt(cursor
							.getColumnIndex("theme_version"));

					int mustUpdateGoChat = cursor.getInt(cursor
							.getColumnIndex("must_update"));

					// The three compared values go to DebugLog before the decision, so the debug
					// log shows why a check was or was not sent.
					DebugLog.addLog("\t\t\t\t\t\t" + "AppTheme = "
							+ databaseThemeVersion + "\n"
							+ "\t\t\t\t\t\t" + "MustUpdate = "
							+ mustUpdateGoChat + "\n"
							+ "\t\t\t\t\t\t" + "GoChatVersion = "
							+ SUPPORTED_THEME_VERSION + "\n"
							+ "\t\t\t\t\t\t" + "\n");

					// must_update gates the newer-theme case: a theme newer than this build forces
					// a check only when the row asks for it, while an older theme forces one in
					// the next branch whatever must_update holds.
					if ((mustUpdateGoChat != 0)
							&& (SUPPORTED_THEME_VERSION < databaseThemeVersion)) {

						/*
						 * El theme pide una version de goChat mas nueva
						 */

						Log.d("Themes",
								"\n\n\n\n\t\t\t ------------------------------------------- \n\t\t\t     SUPPORTED_THEME_VERSION<databaseThemeVersion    \n\t\t\t ------------------------------------------- \n\n\n");

						// Each exit path closes the cursor itself because there is no finally
						// block. Here the cursor is closed before the broadcast, since the method
						// returns right after it.
						cursor.close();

						sendIntentCheckVersion();
						return false;
					}

					/*
					 * Si la version en la base de datos es menor
					 * */
					else if (SUPPORTED_THEME_VERSION > databaseThemeVersion) {
						Log.d("Themes",
								"\n\n\n\n\t\t\t --------------------------------------------------- \n\t\t\t \tSUPPORTED_THEME_VERSION>databaseThemeVersion  \n\t\t\t --------------------------------------------------- \n\n\n");

						cursor.close();

						sendIntentCheckVersion();
						return false;
					} else {
						Log.d("Themes",
								"\n\n\n\n\t\t\t ------------------------------------------- \n\t\t\t       \tTODO BIEN          \n\t\t\t ------------------------------------------- \n\n\n");

						// This is the matching case: the cursor is closed and control falls
						// through to the final return true.
						cursor.close();
					}
				} else {
					// An empty result is treated like an incompatible theme, so a check broadcast
					// goes out and false is returned.
					Log.d("Themes",
							"\n\n\n\n\t\t\t ------------------------------------------- \n\t\t\t \t\t  cursor.movetofirst = FALSE     \t \n\t\t\t ------------------------------------------- \n\n\n");

					DebugLog.addLog("\n\n\n\n\t\t\t ----------------------------------------------- \n\t\t\t \tcurrentTheme = "
							+ GtokApplication.currentTheme + "\t\n\t\t\t\tcurrentDatabaseTheme = "
							+ GtokApplication.currentDatabaseTheme
							+ " \t \n\t\t\t ----------------------------------------------- ");

					cursor.close();

					sendIntentCheckVersion();
					return false;
				}

			} catch (Exception e) {

				// Any exception thrown while reading is logged and printed; the cursor is closed
				// if it was opened, and false is returned with no broadcast.
				DebugLog.addLog("\t\t\t\t\t\t" + "Excepcion al canto\n");

				e.printStackTrace();

				DebugLog.addLog("\t\t\t\t\t\t" + "Salgo de checkThemeVersion\n\n\n\n\n\n\n\n\n\n\n\n");

				if (cursor != null)
					cursor.close();

				return false;
			}
		}

		// Only the matching-version branch reaches this line; every other path has already
		// returned false.
		return true;
	}

	/**
	 * THEME GETS
	 */

	public static Drawable get_bg_header_friendlist(boolean portrait) {

		// Selects the friend list header for the current orientation. Each branch builds a fresh
		// drawable on every call and writes a trace line to DebugLog.
		if (portrait)
			return get_bg_header_friendlist_portrait();

		return get_bg_header_friendlist_land();
	}

	/**
	 * Returns the bundled landscape header when the theme supplies none of its three images.
	 * Otherwise it builds a state list in which each missing state comes from its own bundled
	 * resource, so a theme can override a single state. Pressed is added before focused, so a view
	 * that is both shows the pressed image.
	 */
	private static Drawable get_bg_header_friendlist_land() {

		// Logged on every call, so each header refresh leaves an entry in the debug log.
		DebugLog.addLog("\n\n\n\n\n" + "\t\t\t\t\t\t" + "Dentro de get_bg_header_friendlist_land");

		if (bg_header_friendlist_land_enabled == null
				&& bg_header_friendlist_land_focused == null
				&& bg_header_friendlist_land_pressed == null) {
			/**
			 * Si no hay theme cargo el por defecto
			 */

			DebugLog.addLog("\t\t\t\t\t" + "Cargo theme por defecto");

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_LAND);
		} else {

			// A new StateListDrawable is built on each call, but the themed images placed inside
			// it are the same static instances each time.
			StateListDrawable states = new StateListDrawable();

			if (bg_header_friendlist_land_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_LAND_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						bg_header_friendlist_land_pressed);
			}

			if (bg_header_friendlist_land_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_LAND_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						bg_header_friendlist_land_focused);
			}

			if (bg_header_friendlist_land_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_LAND_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						bg_header_friendlist_land_enabled);
			}

			return states;
		}
	}

	/**
	 * Portrait counterpart of get_bg_header_friendlist_land, with the same fallback rule and state
	 * order but using the portrait fields and resource ids.
	 */
	private static Drawable get_bg_header_friendlist_portrait() {

		DebugLog.addLog("\n\n\n\n\n" + "\t\t\t\t\t" + "Dentro de get_bg_header_friendlist_portrait");

		if (bg_header_friendlist_enabled == null
				&& bg_header_friendlist_focused == null
				&& bg_header_friendlist_pressed == null) {
			/**
			 * Si no hay theme cargo el por defecto
			 */

			DebugLog.addLog("\t\t\t\t\t" + "Cargo theme por defecto");

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_header_friendlist_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_PRESSED));
			} else {
				states.addState(STATE_PRESSED, bg_header_friendlist_pressed);
			}

			if (bg_header_friendlist_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, bg_header_friendlist_focused);
			}

			if (bg_header_friendlist_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_FRIENDLIST_ENABLED));
			} else {
				states.addState(STATE_ENABLED, bg_header_friendlist_enabled);
			}

			return states;
		}
	}

	/**
	 * Picks one of three alternating backgrounds by offset % 3; offset 7 gives 1 and so item 2.
	 * Java's remainder keeps the sign, so offset -1 gives -1, hits the default branch and returns
	 * null; offsets are therefore expected to be non-negative.
	 */
	public static Drawable get_bg_group_friendlist(int offset) {

		switch (offset % 3) {
		case 0:
			return get_bg_group_friendlist_item_1();
		case 1:
			return get_bg_group_friendlist_item_2();
		case 2:
			return get_bg_group_friendlist_item_3();
		default:
			return null;
		}
	}

	/**
	 * Returns the themed first group background if loaded, otherwise a fresh copy of the bundled
	 * one.
	 */
	public static Drawable get_bg_group_friendlist_item_1() {

		if (bg_group_friendlist_item_1 == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_GROUP_FRIENDLIST_ITEM_1);
		} else {
			return bg_group_friendlist_item_1;
		}
	}

	/**
	 * Falls back in two steps. A theme that ships only item 1 gets item 1 here as well, so its
	 * group rows all use themed art; only when item 1 is also missing does the bundled item 2
	 * appear.
	 */
	public static Drawable get_bg_group_friendlist_item_2() {

		if (bg_group_friendlist_item_2 == null) {
			if (bg_group_friendlist_item_1 == null)
				return res
						.getDrawable(GtokApplication.RES_BG_GROUP_FRIENDLIST_ITEM_2);
			return bg_group_friendlist_item_1;
		} else {
			return bg_group_friendlist_item_2;
		}
	}

	/**
	 * Uses the same two-step fallback as item 2 and ends at the bundled item 3.
	 */
	public static Drawable get_bg_group_friendlist_item_3() {

		if (bg_group_friendlist_item_3 == null) {
			if (bg_group_friendlist_item_1 == null)
				return res
						.getDrawable(GtokApplication.RES_BG_GROUP_FRIENDLIST_ITEM_3);
			return bg_group_friendlist_item_1;
		} else {
			return bg_group_friendlist_item_3;
		}
	}

	/**
	 * The pressed image, themed or bundled, also serves the focused state; both entries come
	 * before the wildcard enabled entry. When neither image is themed, the single bundled selector
	 * is returned instead.
	 */
	public static Drawable get_button_openchats() {

		if (button_openchats_enabled == null
				&& button_openchats_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_openchats_pressed == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_PRESSED));
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_PRESSED));
			} else {
				states.addState(STATE_FOCUSED, button_openchats_pressed);
				states.addState(STATE_PRESSED, button_openchats_pressed);
			}

			if (button_openchats_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_openchats_enabled);
			}

			return states;
		}
	}

	/**
	 * Both themed images are required. The list has no wildcard entry, so with only one image the
	 * other state would have nothing to draw; a missing half sends the whole control back to the
	 * bundled resource.
	 */
	public static Drawable get_expand_friendlist() {

		if (expand_friendlist_expanded == null
				|| expand_friendlist_contracted == null) {

			return res
					.getDrawable(GtokApplication.RES_EXPAND_FRIENDLIST);
		} else {

			StateListDrawable state = new StateListDrawable();

			state.addState(STATE_EXPANDED, expand_friendlist_expanded);
			state.addState(STATE_CONTRACTED, expand_friendlist_contracted);

			return state;
		}
	}

	/**
	 * Simple getters like this return the themed field when loadThemeDatabase filled it and
	 * otherwise call getDrawable for the bundled resource on each call. The fallback is therefore
	 * a new drawable every time, while the themed one is a single shared instance.
	 */
	public static Drawable get_ic_notification_new_messages() {

		if (ic_notification_new_messages == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_NOTIFICATION_NEW_MESSAGES);
		} else {

			return ic_notification_new_messages;
		}
	}

	public static Drawable get_ic_notification_new_messages_bubble() {

		if (ic_notification_new_messages_bubble == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_NOTIFICATION_NEW_MESSAGES_BUBBLE);
		} else {

			return ic_notification_new_messages_bubble;
		}
	}

	public static Drawable get_ic_clear_text() {

		if (ic_clear_text == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_CLEAR_TEXT);
		} else {

			return ic_clear_text;
		}
	}

	public static Drawable get_ic_search_input() {

		if (ic_search_input == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SEARCH_INPUT);
		} else {

			return ic_search_input;
		}
	}

	/**
	 * Restores the full avatar frame behind a friend row, using the row's FrameTag as a cache:
	 * mode holds the last frame shape and theme holds the theme it was drawn for. Nothing changes
	 * when the row is already full under the current theme. If only the shape differs, the tag's
	 * stored frameFull is put back; if the theme changed, a fresh list comes from
	 * get_ic_frame_avatar_friendlist.
	 */
	public static void set_ic_frame_avatar_friendlist_full(View holder) {

		// The view's tag must be a FriendRowAdapter.FrameTag, otherwise the cast throws
		// ClassCastException.
		FriendRowAdapter.FrameTag tag = (FriendRowAdapter.FrameTag) holder.getTag();

		AtomicInteger menu_state = tag.mode;
		AtomicInteger theme = tag.theme;

		if (menu_state.get() != ThemesHelper.MENU_STATE_FULL
				|| theme.get() != GtokApplication.currentTheme) {

			if (theme.get() == GtokApplication.currentTheme) {
				holder.setBackgroundDrawable(tag.frameFull);
			} else {
				holder.setBackgroundDrawable(get_ic_frame_avatar_friendlist());
			}

			// Recording both values here makes the next call for this row a no-op until the shape
			// or the current theme changes.
			menu_state.set(MENU_STATE_FULL);
			theme.set(GtokApplication.currentTheme);

		}

	}

	/**
	 * Switches the frame to the cut variant unless the tag's mode is already CUT. Only mode is
	 * compared and stored here; the tag's theme field is left for
	 * set_ic_frame_avatar_friendlist_full to track.
	 */
	public static void set_ic_frame_avatar_friendlist_cut(View view) {

		FriendRowAdapter.FrameTag tag = (FriendRowAdapter.FrameTag) view.getTag();

		AtomicInteger menu_state = tag.mode;

		if (menu_state.get() != ThemesHelper.MENU_STATE_CUT) {

			if (ic_frame_avatar_friendlist_cut == null) {
				view.setBackgroundResource(GtokApplication.RES_IC_FRAME_AVATAR_FRIENDLIST_CUT);
			} else {
				view.setBackgroundDrawable(ic_frame_avatar_friendlist_cut);
			}

			menu_state.set(MENU_STATE_CUT);

		}

	}

	/**
	 * Returns the bundled frame selector when the theme has no frame image, otherwise a state list
	 * with per-state fallback. Focused comes before pressed here, unlike in the friend list
	 * header, so a frame that is focused and pressed at once shows the focused image.
	 */
	public static Drawable get_ic_frame_avatar_friendlist() {

		if (ic_frame_avatar_friendlist_enabled == null
				&& ic_frame_avatar_friendlist_focused == null
				&& ic_frame_avatar_friendlist_pressed == null) {
			/**
			 * Si no hay theme cargo el por defecto
			 */

			return res
					.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_FRIENDLIST);
		} else {
			/**
			 * Si hay cargo los que estan y lo que no el por defecto
			 */

			StateListDrawable states = new StateListDrawable();

			if (ic_frame_avatar_friendlist_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_FRIENDLIST_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						ic_frame_avatar_friendlist_focused);
			}

			if (ic_frame_avatar_friendlist_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_FRIENDLIST_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						ic_frame_avatar_friendlist_pressed);
			}

			if (ic_frame_avatar_friendlist_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_FRIENDLIST_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						ic_frame_avatar_friendlist_enabled);
			}

			return states;

		}
	}

	public static Drawable get_input_search_left() {

		if (input_search_left == null) {

			return res
					.getDrawable(GtokApplication.RES_INPUT_SEARCH_LEFT);
		} else {

			return input_search_left;
		}
	}

	public static Drawable get_input_search_right() {

		if (input_search_right == null) {

			return res
					.getDrawable(GtokApplication.RES_INPUT_SEARCH_RIGHT);
		} else {

			return input_search_right;
		}
	}

	/**
	 * Each status icon falls back on its own, so a theme may replace one status icon and keep the
	 * bundled ones for the rest.
	 */
	public static Drawable get_st_available() {

		if (st_available == null) {

			return res
					.getDrawable(GtokApplication.RES_ST_AVAILABLE);
		} else {

			return st_available;
		}
	}

	public static Drawable get_st_away() {

		if (st_away == null) {

			return res
					.getDrawable(GtokApplication.RES_ST_AWAY);
		} else {

			return st_away;
		}
	}

	public static Drawable get_st_busy() {

		if (st_busy == null) {

			return res
					.getDrawable(GtokApplication.RES_ST_BUSY);
		} else {

			return st_busy;
		}
	}

	public static Drawable get_st_offline() {

		if (st_offline == null) {

			return res
					.getDrawable(GtokApplication.RES_ST_OFFLINE);
		} else {

			return st_offline;
		}
	}

	/**
	 * Builds a four-state list with disabled first. STATE_DISABLED requires not enabled, not
	 * focused and not pressed, so it only matches an idle disabled button. Focused and pressed
	 * follow, and the empty enabled set catches everything else, including a disabled button that
	 * has focus.
	 */
	public static Drawable get_button_send_conversation() {

		if (button_send_conversation_enabled == null
				&& button_send_conversation_pressed == null
				&& button_send_conversation_focused == null
				&& button_send_conversation_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_SEND_CONVERSATION);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_send_conversation_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_SEND_CONVERSATION_DISABLED));
			} else {
				states.addState(STATE_DISABLED,
						button_send_conversation_disabled);
			}

			if (button_send_conversation_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_SEND_CONVERSATION_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_send_conversation_focused);
			}

			if (button_send_conversation_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_SEND_CONVERSATION_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_send_conversation_pressed);
			}

			if (button_send_conversation_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_SEND_CONVERSATION_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_send_conversation_enabled);
			}

			return states;
		}
	}

	/**
	 * The null test looks only at input_send_conversation. Without a themed portrait image, both
	 * orientations get the bundled resource; with one, landscape returns
	 * input_send_conversation_land.
	 */
	public static Drawable get_input_send_conversation(boolean portrait) {

		if (input_send_conversation == null) {

			return res
					.getDrawable(GtokApplication.RES_INPUT_SEND_CONVERSATION);
		} else {

			if (portrait)
				return input_send_conversation;

			return input_send_conversation_land;
		}
	}

	public static Drawable get_input_share() {

		if (input_share == null) {

			return res
					.getDrawable(GtokApplication.RES_INPUT_SHARE);
		} else {

			return input_share;
		}
	}

	public static Drawable get_input_dialog() {

		if (input_dialog == null) {

			return res
					.getDrawable(GtokApplication.RES_INPUT_DIALOG);
		} else {

			return input_dialog;
		}
	}

	/**
	 * The three dialog backgrounds come from loadBackground, so each may be a bitmap, a nine-patch
	 * or a tiled texture, depending on its type column in the theme row.
	 */
	public static Drawable get_bg_dialog_header() {

		if (bg_dialog_header == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_DIALOG_HEADER);
		} else {

			return bg_dialog_header;
		}
	}

	public static Drawable get_bg_dialog_body() {

		if (bg_dialog_body == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_DIALOG_BODY);
		} else {

			return bg_dialog_body;
		}
	}

	public static Drawable get_bg_dialog_no_footer() {

		if (bg_dialog_no_footer == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_DIALOG_NO_FOOTER);
		} else {

			return bg_dialog_no_footer;
		}
	}

	/**
	 * Uses the same per-state fallback as the other buttons, added in the order focused, pressed,
	 * disabled, enabled, so focus wins over press on this footer button.
	 */
	public static Drawable get_button_dialog_footer() {
		if (button_dialog_footer_enabled == null
				&& button_dialog_footer_focused == null
				&& button_dialog_footer_pressed == null
				&& button_dialog_footer_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_dialog_footer_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_dialog_footer_focused);
			}

			if (button_dialog_footer_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_dialog_footer_pressed);
			}

			if (button_dialog_footer_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_DISABLED));
			} else {
				states.addState(STATE_DISABLED, button_dialog_footer_disabled);
			}

			if (button_dialog_footer_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_dialog_footer_enabled);
			}

			return states;
		}

	}

	/**
	 * Mirrors get_button_dialog_footer, with the same order and fallback, using the left-button
	 * fields and resource ids.
	 */
	public static Drawable get_button_dialog_footer_left() {

		if (button_dialog_footer_left_enabled == null
				&& button_dialog_footer_left_focused == null
				&& button_dialog_footer_left_pressed == null
				&& button_dialog_footer_left_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_LEFT);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_dialog_footer_left_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_LEFT_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						button_dialog_footer_left_focused);
			}

			if (button_dialog_footer_left_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_LEFT_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_dialog_footer_left_pressed);
			}

			if (button_dialog_footer_left_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_LEFT_DISABLED));
			} else {
				states.addState(STATE_DISABLED,
						button_dialog_footer_left_disabled);
			}

			if (button_dialog_footer_left_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_LEFT_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_dialog_footer_left_enabled);
			}

			return states;
		}

	}

	/**
	 * Mirrors get_button_dialog_footer, with the same order and fallback, using the right-button
	 * fields and resource ids.
	 */
	public static Drawable get_button_dialog_footer_right() {

		if (button_dialog_footer_right_enabled == null
				&& button_dialog_footer_right_focused == null
				&& button_dialog_footer_right_pressed == null
				&& button_dialog_footer_right_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_RIGHT);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_dialog_footer_right_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_RIGHT_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						button_dialog_footer_right_focused);
			}

			if (button_dialog_footer_right_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_RIGHT_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						button_dialog_footer_right_pressed);
			}

			if (button_dialog_footer_right_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_RIGHT_DISABLED));
			} else {
				states.addState(STATE_DISABLED,
						button_dialog_footer_right_disabled);
			}

			if (button_dialog_footer_right_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOOTER_RIGHT_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_dialog_footer_right_enabled);
			}

			return states;
		}

	}

	/**
	 * The slider menu background and icons use the simple fallback; each icon is independent of
	 * the others.
	 */
	public static Drawable get_bg_slider_menu_right() {

		if (bg_slider_menu_right == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_SLIDER_MENU_RIGHT);
		} else {

			return bg_slider_menu_right;
		}
	}

	public static Drawable get_ic_slider_menu_add_favorite() {

		if (ic_slider_menu_add_favorite == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_ADD_FAVORITE);
		} else {

			return ic_slider_menu_add_favorite;
		}
	}

	public static Drawable get_ic_slider_menu_close_x() {

		if (ic_slider_menu_close_x == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_CLOSE_X);
		} else {

			return ic_slider_menu_close_x;
		}
	}

	public static Drawable get_ic_slider_menu_open_chat() {

		if (ic_slider_menu_open_chat == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_OPEN_CHAT);
		} else {

			return ic_slider_menu_open_chat;
		}
	}

	public static Drawable get_ic_slider_menu_edit() {

		if (ic_slider_menu_edit == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_EDIT);
		} else {

			return ic_slider_menu_edit;
		}
	}

	public static Drawable get_ic_slider_menu_remove_favorite() {

		if (ic_slider_menu_remove_favorite == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_REMOVE_FAVORITE);
		} else {

			return ic_slider_menu_remove_favorite;
		}
	}

	public static Drawable get_ic_slider_menu_user() {

		if (ic_slider_menu_user == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_SLIDER_MENU_USER);
		} else {

			return ic_slider_menu_user;
		}
	}

	/**
	 * Chooses among four header backgrounds, first by orientation and then by online status. Its
	 * arguments are (portrait, isOnline), the reverse of get_button_header_conversation.
	 */
	public static Drawable get_bg_header_conversation_nick(boolean portrait,
			boolean isOnline) {

		if (portrait)
			return get_bg_header_conversation_nick_portrait(isOnline);

		return get_bg_header_conversation_nick_land(isOnline);
	}

	private static Drawable get_bg_header_conversation_nick_land(boolean isOnline) {

		if (isOnline)
			return get_bg_header_conversation_nick_online_land();
		return get_bg_header_conversation_nick_offline_land();
	}

	private static Drawable get_bg_header_conversation_nick_portrait(
			boolean isOnline) {

		if (isOnline)
			return get_bg_header_conversation_nick_online_portrait();
		return get_bg_header_conversation_nick_offline_portrait();
	}

	/**
	 * Returns the bundled online header when none of its three images is themed; otherwise builds
	 * a state list in the order focused, pressed, enabled, with per-state bundled fallback.
	 */
	private static Drawable get_bg_header_conversation_nick_online_portrait() {

		if (bg_header_conversation_nick_enabled == null
				&& bg_header_conversation_nick_focused == null
				&& bg_header_conversation_nick_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_ONLINE);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_header_conversation_nick_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, bg_header_conversation_nick_focused);
			}

			if (bg_header_conversation_nick_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_PRESSED));
			} else {
				states.addState(STATE_PRESSED, bg_header_conversation_nick_pressed);
			}

			if (bg_header_conversation_nick_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_ENABLED));
			} else {
				states.addState(STATE_ENABLED, bg_header_conversation_nick_enabled);
			}

			return states;
		}

	}

	/**
	 * Landscape counterpart of the online portrait header, using the land fields and land resource
	 * ids.
	 */
	private static Drawable get_bg_header_conversation_nick_online_land() {

		if (bg_header_conversation_nick_land_enabled == null
				&& bg_header_conversation_nick_land_focused == null
				&& bg_header_conversation_nick_land_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_ONLINE_LAND);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_header_conversation_nick_land_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_LAND_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						bg_header_conversation_nick_land_focused);
			}

			if (bg_header_conversation_nick_land_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_LAND_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						bg_header_conversation_nick_land_pressed);
			}

			if (bg_header_conversation_nick_land_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_LAND_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						bg_header_conversation_nick_land_enabled);
			}

			return states;
		}

	}

	/**
	 * Only the enabled image is offline-specific: the pressed and focused entries, themed or
	 * bundled, are the online ones. Those fields also count in the themed-or-not test, so a theme
	 * that styles only the online pressed state still gets a state list here, with the bundled
	 * offline enabled image.
	 */
	private static Drawable get_bg_header_conversation_nick_offline_portrait() {

		if (bg_header_conversation_nick_offline_enabled == null
				&& bg_header_conversation_nick_focused == null
				&& bg_header_conversation_nick_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_OFFLINE);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_header_conversation_nick_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, bg_header_conversation_nick_focused);
			}

			if (bg_header_conversation_nick_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_PRESSED));
			} else {
				states.addState(STATE_PRESSED, bg_header_conversation_nick_pressed);
			}

			if (bg_header_conversation_nick_offline_enabled == null) {
				states.addState(STATE_ENABLED,
						res
								.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						bg_header_conversation_nick_offline_enabled);
			}

			return states;
		}

	}

	/**
	 * Uses the same layout as the offline portrait header, pairing the offline landscape enabled
	 * image with the online landscape pressed and focused images.
	 */
	private static Drawable get_bg_header_conversation_nick_offline_land() {

		if (bg_header_conversation_nick_offline_land_enabled == null
				&& bg_header_conversation_nick_land_focused == null
				&& bg_header_conversation_nick_land_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_header_conversation_nick_land_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_LAND_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						bg_header_conversation_nick_land_focused);
			}

			if (bg_header_conversation_nick_land_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_LAND_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						bg_header_conversation_nick_land_pressed);
			}

			if (bg_header_conversation_nick_offline_land_enabled == null) {
				states.addState(STATE_ENABLED,
						res
								.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						bg_header_conversation_nick_offline_land_enabled);
			}

			return states;
		}

	}

	/**
	 * Takes (isOnline, portrait), the reverse of get_bg_header_conversation_nick; swapping the two
	 * booleans still compiles but picks the wrong variant.
	 */
	public static Drawable get_button_header_conversation(boolean isOnline,
			boolean portrait) {

		if (portrait)
			return get_button_header_conversation_portrait(isOnline);

		return get_button_header_conversation_land(isOnline);
	}

	public static Drawable get_button_header_conversation_portrait(boolean isOnline) {

		if (isOnline)
			return get_button_header_conversation_online();
		return get_button_header_conversation_offline();
	}

	public static Drawable get_button_header_conversation_land(boolean isOnline) {

		if (isOnline)
			return get_button_header_conversation_online_land();
		return get_button_header_conversation_offline_land();
	}

	/**
	 * Online portrait header button: the state list is used once any of its three images is
	 * themed, in the order focused, pressed, enabled.
	 */
	private static Drawable get_button_header_conversation_online() {

		if (button_header_conversation_enabled == null
				&& button_header_conversation_focused == null
				&& button_header_conversation_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_header_conversation_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_header_conversation_focused);
			}

			if (button_header_conversation_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_header_conversation_pressed);
			}

			if (button_header_conversation_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_header_conversation_enabled);
			}

			return states;
		}

	}

	/**
	 * Like the offline nick header, only the enabled image changes for offline; the pressed and
	 * focused entries are shared with the online button.
	 */
	private static Drawable get_button_header_conversation_offline() {

		if (button_header_conversation_offline_enabled == null
				&& button_header_conversation_focused == null
				&& button_header_conversation_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_OFFLINE);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_header_conversation_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_header_conversation_focused);
			}

			if (button_header_conversation_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_header_conversation_pressed);
			}

			if (button_header_conversation_offline_enabled == null) {
				states.addState(STATE_ENABLED,
						res
								.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_OFFLINE_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						button_header_conversation_offline_enabled);
			}

			return states;
		}

	}

	/**
	 * Online landscape header button, with the same order and fallback rule as the portrait one.
	 */
	public static Drawable get_button_header_conversation_online_land() {

		if (button_header_conversation_land_enabled == null
				&& button_header_conversation_land_focused == null
				&& button_header_conversation_land_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_header_conversation_land_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						button_header_conversation_land_focused);
			}

			if (button_header_conversation_land_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						button_header_conversation_land_pressed);
			}

			if (button_header_conversation_land_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						button_header_conversation_land_enabled);
			}

			return states;
		}

	}

	/**
	 * Offline landscape header button; only its enabled image differs from the online landscape
	 * one.
	 */
	public static Drawable get_button_header_conversation_offline_land() {

		if (button_header_conversation_offline_land_enabled == null
				&& button_header_conversation_land_focused == null
				&& button_header_conversation_land_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_header_conversation_land_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						button_header_conversation_land_focused);
			}

			if (button_header_conversation_land_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_LAND_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						button_header_conversation_land_pressed);
			}

			if (button_header_conversation_offline_land_enabled == null) {
				states.addState(STATE_ENABLED,
						res
								.getDrawable(GtokApplication.RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						button_header_conversation_offline_land_enabled);
			}

			return states;
		}

	}

	public static Drawable get_ic_openchats_group() {

		if (ic_openchats_group == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_OPENCHATS_GROUP);
		} else {

			return ic_openchats_group;
		}
	}

	public static Drawable get_ic_favorites_group() {

		if (ic_favorites_group == null) {

			return res
					.getDrawable(GtokApplication.RES_IC_FAVORITES_GROUP);
		} else {

			return ic_favorites_group;
		}
	}

	/**
	 * The conversation toolbar icons all use the simple themed-or-bundled fallback, one
	 * independent field each.
	 */
	public static Drawable get_ic_more_options_conversation() {
		if (ic_more_options_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_MORE_OPTIONS_CONVERSATION);
		} else {

			return ic_more_options_conversation;
		}
	}

	public static Drawable get_ic_camera_conversation() {
		if (ic_camera_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_CAMERA_CONVERSATION);
		} else {

			return ic_camera_conversation;
		}
	}

	public static Drawable get_ic_openchats_conversation() {
		if (ic_openchats_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_OPENCHATS_CONVERSATION);
		} else {

			return ic_openchats_conversation;
		}
	}

	public static Drawable get_ic_openchats_friendlist() {
		if (ic_openchats_friendlist == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_OPENCHATS_FRIENDLIST);
		} else {

			return ic_openchats_friendlist;
		}
	}

	public static Drawable get_ic_gallery_conversation() {
		if (ic_gallery_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_GALLERY_CONVERSATION);
		} else {

			return ic_gallery_conversation;
		}
	}

	public static Drawable get_ic_smileys_conversation() {
		if (ic_smileys_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_SMILEYS_CONVERSATION);
		} else {

			return ic_smileys_conversation;
		}
	}

	public static Drawable get_ic_video_conversation() {
		if (ic_video_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_VIDEO_CONVERSATION);
		} else {

			return ic_video_conversation;
		}
	}

	public static Drawable get_ic_people_conversation() {
		if (ic_people_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_PEOPLE_CONVERSATION);
		} else {

			return ic_people_conversation;
		}
	}

	public static Drawable get_ic_people_friendlist() {
		if (ic_people_friendlist == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_PEOPLE_FRIENDLIST);
		} else {

			return ic_people_friendlist;
		}
	}

	public static Drawable get_ic_voice_conversation() {
		if (ic_voice_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_VOICE_CONVERSATION);
		} else {

			return ic_voice_conversation;
		}
	}

	/**
	 * Returns the fav image when isFavourite is true and the no_fav image otherwise, each with its
	 * own fallback.
	 */
	public static Drawable get_ic_favorite_conversation(boolean isFavourite) {

		if (isFavourite)
			return get_ic_favorite_conversation_fav();
		return get_ic_favorite_conversation_no_fav();
	}

	public static Drawable get_ic_favorite_conversation_no_fav() {
		if (ic_favorite_conversation_no_fav == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_FAVORITE_CONVERSATION_NO_FAV);
		} else {

			return ic_favorite_conversation_no_fav;
		}
	}

	public static Drawable get_ic_favorite_conversation_fav() {
		if (ic_favorite_conversation_fav == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_FAVORITE_CONVERSATION_FAV);
		} else {

			return ic_favorite_conversation_fav;
		}
	}

	public static Drawable get_bg_options_bar_conversation(boolean portrait) {

		if (portrait)
			return get_bg_options_bar_conversation();

		return get_bg_options_bar_conversation_land();
	}

	private static Drawable get_bg_options_bar_conversation() {
		if (bg_options_bar_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPTIONS_BAR_CONVERSATION);
		} else {

			return bg_options_bar_conversation;
		}
	}

	private static Drawable get_bg_options_bar_conversation_land() {
		if (bg_options_bar_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPTIONS_BAR_CONVERSATION);
		} else {

			return bg_options_bar_conversation;
		}
	}

	/**
	 * In landscape the connection state matters: when not connected, the bundled offline ad
	 * background is returned whatever the theme holds. In portrait, connected is ignored.
	 */
	public static Drawable get_bg_ad_conversation(boolean portrait, boolean connected) {

		if (portrait)
			return get_bg_ad_conversation_portrait();

		return get_bg_ad_conversation_land(connected);
	}

	private static Drawable get_bg_ad_conversation_portrait() {
		if (bg_ad_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_AD_CONVERSATION);
		} else {

			return bg_ad_conversation;
		}
	}

	private static Drawable get_bg_ad_conversation_land(boolean connected) {

		if (!connected)
			return res
					.getDrawable(GtokApplication.RES_BG_AD_CONVERSATION_OFFLINE);

		if (bg_ad_conversation_land == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_AD_CONVERSATION_LAND);
		} else {

			return bg_ad_conversation_land;
		}
	}

	/**
	 * Landscape always gets the bundled landscape ad background; only the portrait one can be
	 * themed.
	 */
	public static Drawable get_bg_ad_friendlist(boolean portrait) {

		if (!portrait)
			return res
					.getDrawable(GtokApplication.RES_BG_AD_FRIENDLIST_LAND);

		if (bg_ad_friendlist == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_AD_FRIENDLIST);
		} else {

			return bg_ad_friendlist;
		}
	}

	/**
	 * Only three images take part in the themed-or-not test, and disabled is not one of them. A
	 * theme that supplies only a disabled image gets the bundled selector, while in a built list a
	 * missing disabled image falls back to its bundled resource.
	 */
	public static Drawable get_button_message() {

		if (button_message_enabled == null && button_message_focused == null
				&& button_message_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_MESSAGE);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_message_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_MESSAGE_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_message_pressed);
			}

			if (button_message_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_MESSAGE_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_message_focused);
			}

			if (button_message_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_MESSAGE_DISABLED));
			} else {
				states.addState(STATE_DISABLED, button_message_disabled);
			}

			if (button_message_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_MESSAGE_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_message_enabled);
			}

			return states;
		}
	}

	/**
	 * All four images count in the themed-or-not test here; the list order is pressed, focused,
	 * disabled, enabled.
	 */
	public static Drawable get_button_dialog() {

		if (button_dialog_enabled == null && button_dialog_focused == null
				&& button_dialog_pressed == null
				&& button_dialog_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_DIALOG);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_dialog_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_dialog_pressed);
			}

			if (button_dialog_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_dialog_focused);
			}

			if (button_dialog_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_DISABLED));
			} else {
				states.addState(STATE_DISABLED, button_dialog_disabled);
			}

			if (button_dialog_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_DIALOG_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_dialog_enabled);
			}

			return states;
		}
	}

	/**
	 * The send-area and bubble backgrounds come from loadBackground, so their drawable kind
	 * follows each type column.
	 */
	public static Drawable get_bg_send_conversation() {
		if (bg_send_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_SEND_CONVERSATION);
		} else {

			return bg_send_conversation;
		}
	}

	public static Drawable get_bg_openchats_bubble_friendlist() {
		if (bg_openchats_bubble_friendlist == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHATS_BUBBLE_FRIENDLIST);
		} else {

			return bg_openchats_bubble_friendlist;
		}
	}

	public static Drawable get_bg_openchats_bubble_friendlist_land() {
		if (bg_openchats_bubble_friendlist_land == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHATS_BUBBLE_FRIENDLIST_LAND);
		} else {

			return bg_openchats_bubble_friendlist_land;
		}
	}

	public static Drawable get_bg_openchats_bubble_conversation() {
		if (bg_openchats_bubble_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHATS_BUBBLE_CONVERSATION);
		} else {

			return bg_openchats_bubble_conversation;
		}
	}

	public static Drawable get_bg_openchats_bubble_conversation_land() {
		if (bg_openchats_bubble_conversation_land == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHATS_BUBBLE_CONVERSATION_LAND);
		} else {

			return bg_openchats_bubble_conversation_land;
		}
	}

	public static Drawable get_bg_openchats_friendlist() {
		if (bg_openchats_friendlist == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHATS_FRIENDLIST);
		} else {

			return bg_openchats_friendlist;
		}
	}

	/**
	 * The dialog menu icons each use the simple fallback; each method reads one field.
	 */
	public static Drawable get_ic_dialog_menu_state() {
		if (ic_dialog_menu_state == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_STATE);
		} else {

			return ic_dialog_menu_state;
		}
	}

	public static Drawable get_ic_dialog_menu_automessages() {
		if (ic_dialog_menu_automessages == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_AUTOMESSAGES);
		} else {

			return ic_dialog_menu_automessages;
		}
	}

	public static Drawable get_ic_dialog_menu_change_info() {
		if (ic_dialog_menu_change_info == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_CHANGE_INFO);
		} else {

			return ic_dialog_menu_change_info;
		}
	}

	public static Drawable get_ic_dialog_menu_status() {
		if (ic_dialog_menu_status == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_STATUS);
		} else {

			return ic_dialog_menu_status;
		}
	}

	public static Drawable get_ic_dialog_menu_avatar() {
		if (ic_dialog_menu_avatar == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_AVATAR);
		} else {

			return ic_dialog_menu_avatar;
		}
	}

	public static Drawable get_ic_dialog_menu_logout() {
		if (ic_dialog_menu_logout == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_LOGOUT);
		} else {

			return ic_dialog_menu_logout;
		}
	}

	public static Drawable get_ic_dialog_menu_more_options() {
		if (ic_dialog_menu_more_options == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_DIALOG_MENU_MORE_OPTIONS);
		} else {

			return ic_dialog_menu_more_options;
		}
	}

	/**
	 * The media and audio icons use the simple fallback; a null field yields a new bundled
	 * drawable on each call.
	 */
	public static Drawable get_ic_picture_loading_message() {
		if (ic_picture_loading_message == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_PICTURE_LOADING_MESSAGE);
		} else {

			return ic_picture_loading_message;
		}
	}

	public static Drawable get_ic_video_message() {
		if (ic_video_message == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_VIDEO_MESSAGE);
		} else {

			return ic_video_message;
		}
	}

	public static Drawable get_ic_audio_play() {
		if (ic_audio_play == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_PLAY);
		} else {

			return ic_audio_play;
		}
	}

	public static Drawable get_ic_audio_pause() {
		if (ic_audio_pause == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_PAUSE);
		} else {

			return ic_audio_pause;
		}
	}

	public static Drawable get_ic_audio_stop() {

		if (ic_audio_stop == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_STOP);
		} else {

			return ic_audio_stop;
		}
	}

	public static Drawable get_ic_audio_replay() {
		if (ic_audio_replay == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_REPLAY);
		} else {

			return ic_audio_replay;
		}
	}

	public static Drawable get_ic_audio_rec() {
		if (ic_audio_rec == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_REC);
		} else {

			return ic_audio_rec;
		}
	}

	public static Drawable get_ic_audio_trash() {
		if (ic_audio_trash == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_TRASH);
		} else {

			return ic_audio_trash;
		}
	}

	public static Drawable get_ic_audio_play_message() {
		if (ic_audio_play_message == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_PLAY_MESSAGE);
		} else {

			return ic_audio_play_message;
		}
	}

	public static Drawable get_ic_audio_pause_message() {
		if (ic_audio_pause_message == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_AUDIO_PAUSE_MESSAGE);
		} else {

			return ic_audio_pause_message;
		}
	}

	public static Drawable get_ic_is_writing() {
		if (ic_is_writing == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_IS_WRITING);
		} else {

			return ic_is_writing;
		}
	}

	/**
	 * Selects the typing-indicator background by orientation; each orientation has its own field
	 * and bundled resource.
	 */
	public static Drawable get_bg_is_writing(boolean portrait) {

		if (portrait)
			return get_bg_is_writing();

		return get_bg_is_writing_land();
	}

	private static Drawable get_bg_is_writing() {
		if (bg_is_writing == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_IS_WRITING);
		} else {

			return bg_is_writing;
		}
	}

	private static Drawable get_bg_is_writing_land() {
		if (bg_is_writing_land == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_IS_WRITING_LAND);
		} else {

			return bg_is_writing_land;
		}
	}

	/**
	 * This header is never themed: it returns the bundled online or offline landscape image.
	 */
	public static Drawable get_bg_header_conversation_landscape_pro(boolean isOnline) {

		if (isOnline) {
			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_ONLINE);
		} else {
			return res
					.getDrawable(GtokApplication.RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_OFFLINE);
		}
	}

	/**
	 * Open-chat contact row background: a state list in the order pressed, focused, enabled, built
	 * once any of the three images is themed.
	 */
	public static Drawable get_bg_openchat_contact_friendlist() {

		if (bg_openchat_contact_friendlist_enabled == null
				&& bg_openchat_contact_friendlist_focused == null
				&& bg_openchat_contact_friendlist_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BG_OPENCHAT_CONTACT_FRIENDLIST);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (bg_openchat_contact_friendlist_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BG_OPENCHAT_CONTACT_FRIENDLIST_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						bg_openchat_contact_friendlist_pressed);
			}

			if (bg_openchat_contact_friendlist_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BG_OPENCHAT_CONTACT_FRIENDLIST_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED,
						bg_openchat_contact_friendlist_focused);
			}

			if (bg_openchat_contact_friendlist_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BG_OPENCHAT_CONTACT_FRIENDLIST_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						bg_openchat_contact_friendlist_enabled);
			}

			return states;
		}
	}

	/**
	 * Needs both the checked and unchecked images, for the same reason as get_expand_friendlist:
	 * the list has no wildcard entry.
	 */
	public static Drawable get_cb_friendlist() {

		if (cb_friendlist_checked == null || cb_friendlist_unchecked == null) {

			return res
					.getDrawable(GtokApplication.RES_CB_FRIENDLIST);
		} else {

			StateListDrawable state = new StateListDrawable();

			state.addState(STATE_CHECK, cb_friendlist_checked);
			state.addState(STATE_UNCHECK, cb_friendlist_unchecked);

			return state;
		}
	}

	public static Drawable get_bg_connection_error_conversation() {
		if (bg_connection_error_conversation == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_CONNECTION_ERROR_CONVERSATION);
		} else {

			return bg_connection_error_conversation;
		}
	}

	/**
	 * The list has no focused entry. A focused enabled button gets the enabled image, and so does
	 * a disabled one with focus, because STATE_DISABLED excludes focus.
	 */
	public static Drawable get_button_reconnect_friendlist() {
		if (button_reconnect_friendlist_enabled == null
				&& button_reconnect_friendlist_pressed == null
				&& button_reconnect_friendlist_disabled == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_RECONNECT_FRIENDLIST);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_reconnect_friendlist_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_RECONNECT_FRIENDLIST_PRESSED));
			} else {
				states.addState(STATE_PRESSED,
						button_reconnect_friendlist_pressed);
			}

			if (button_reconnect_friendlist_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_RECONNECT_FRIENDLIST_DISABLED));
			} else {
				states.addState(STATE_DISABLED,
						button_reconnect_friendlist_disabled);
			}

			if (button_reconnect_friendlist_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_RECONNECT_FRIENDLIST_ENABLED));
			} else {
				states.addState(STATE_ENABLED,
						button_reconnect_friendlist_enabled);
			}

			return states;
		}
	}

	public static Drawable get_ic_default_avatar() {
		if (ic_default_avatar == null) {
			return res.getDrawable(GtokApplication.RES_IC_DEFAULT_AVATAR);
		} else {
			return ic_default_avatar;
		}
	}

	public static Drawable get_ic_frame_avatar_conversation_header() {
		if (ic_frame_avatar_conversation_header == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_CONVERSATION_HEADER);
		} else {
			return ic_frame_avatar_conversation_header;
		}
	}

	public static Drawable get_ic_frame_avatar_conversation_message() {
		if (ic_frame_avatar_conversation_message == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_FRAME_AVATAR_CONVERSATION_MESSAGE);
		} else {
			return ic_frame_avatar_conversation_message;
		}
	}

	public static Drawable get_ic_warning_triangle() {
		if (ic_warning_triangle == null) {
			return res.getDrawable(GtokApplication.RES_IC_WARNING_TRIANGLE);
		} else {
			return ic_warning_triangle;
		}
	}

	/**
	 * Builds a three-layer progress drawable. Layer 0 is the background, layer 1 the secondary
	 * progress and layer 2 the progress; ProgressBar finds the layer to clip by these ids. When
	 * the theme has neither image, the bundled progress drawable is also set on the given bar
	 * directly, and the layered drawable is still built and returned.
	 */
	public static Drawable get_bg_progress_bar(ProgressBar progress) {

		if (bg_progress_bar_empty == null && bg_progress_bar_fill == null)
			progress
					.setProgressDrawable(res
							.getDrawable(GtokApplication.RES_BG_PROGRESS_BAR));

		// Both lower layers get the empty image, so the secondary progress is drawn the same as
		// the empty track.
		Drawable[] states = new Drawable[3];

		if (bg_progress_bar_empty == null) {
			states[0] = res
					.getDrawable(GtokApplication.RES_BG_PROGRESS_BAR_EMPTY);
			states[1] = res
					.getDrawable(GtokApplication.RES_BG_PROGRESS_BAR_EMPTY);
		} else {
			states[0] = bg_progress_bar_empty;
			states[1] = bg_progress_bar_empty;
		}

		if (bg_progress_bar_fill == null) {
			states[2] = res
					.getDrawable(GtokApplication.RES_BG_PROGRESS_BAR_FILL);
		} else {
			states[2] = bg_progress_bar_fill;
		}

		// Without these setId calls, ProgressBar could not tell which layer to clip by progress
		// level.
		LayerDrawable progressDrawable = new LayerDrawable(states);
		progressDrawable.setId(0, android.R.id.background);
		progressDrawable.setId(1, android.R.id.secondaryProgress);
		progressDrawable.setId(2, android.R.id.progress);

		return progressDrawable;
	}

	/**
	 * The off image maps to STATE_DISABLED, so the view's enabled flag chooses between on and off;
	 * pressed is checked first.
	 */
	public static Drawable get_ic_network() {
		if (ic_network_on == null && ic_network_off == null
				&& ic_network_pressed == null) {

			return res.getDrawable(GtokApplication.RES_IC_NETWORK);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (ic_network_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_IC_NETWORK_PRESSED));
			} else {
				states.addState(STATE_PRESSED, ic_network_pressed);
			}

			if (ic_network_off == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_IC_NETWORK_OFF));
			} else {
				states.addState(STATE_DISABLED, ic_network_off);
			}

			if (ic_network_on == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_IC_NETWORK_ON));
			} else {
				states.addState(STATE_ENABLED, ic_network_on);
			}

			return states;
		}
	}

	/**
	 * Same pattern as get_ic_network: pressed first, off for disabled, on as the wildcard entry.
	 */
	public static Drawable get_ic_gps() {
		if (ic_gps_on == null && ic_gps_off == null && ic_gps_pressed == null) {

			return res.getDrawable(GtokApplication.RES_IC_GPS);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (ic_gps_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_IC_GPS_PRESSED));
			} else {
				states.addState(STATE_PRESSED, ic_gps_pressed);
			}

			if (ic_gps_off == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_IC_GPS_OFF));
			} else {
				states.addState(STATE_DISABLED, ic_gps_off);
			}

			if (ic_gps_on == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_IC_GPS_ON));
			} else {
				states.addState(STATE_ENABLED, ic_gps_on);
			}

			return states;
		}
	}

	/**
	 * The scroll bar image is loaded through loadNinePatch, so it stretches when the theme stores
	 * a valid chunk and is a plain bitmap otherwise.
	 */
	public static Drawable get_scroll_bar() {
		if (scroll_bar == null) {
			return res.getDrawable(GtokApplication.RES_SCROLL_BAR);
		} else {
			return scroll_bar;
		}
	}

	public static Drawable get_bg_send_conversation_land() {
		if (bg_send_conversation_land == null) {
			return res
					.getDrawable(GtokApplication.RES_BG_SEND_CONVERSATION_LAND);
		} else {
			return bg_send_conversation_land;
		}
	}

	public static Drawable get_ic_counter_friendlist_group() {
		if (ic_counter_friendlist_group == null) {
			return res
					.getDrawable(GtokApplication.RES_IC_COUNTER_FRIENDLIST_GROUP);
		} else {
			return ic_counter_friendlist_group;
		}
	}

	/**
	 * When none of the four hole-button images is themed, this returns the bundled open-chats
	 * button. Each missing state also falls back to an open-chats resource id, so the hole button
	 * and the open-chats button share their bundled art.
	 */
	public static Drawable get_button_header_hole() {
		if (button_hole_header_enabled == null
				&& button_hole_header_disabled == null
				&& button_hole_header_focused == null
				&& button_hole_header_pressed == null) {

			return res
					.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS);
		} else {

			StateListDrawable states = new StateListDrawable();

			if (button_hole_header_disabled == null) {
				states.addState(STATE_DISABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_DISABLED));
			} else {
				states.addState(STATE_DISABLED, button_hole_header_disabled);
			}

			if (button_hole_header_pressed == null) {
				states.addState(STATE_PRESSED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_PRESSED));
			} else {
				states.addState(STATE_PRESSED, button_hole_header_pressed);
			}

			if (button_hole_header_focused == null) {
				states.addState(STATE_FOCUSED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_FOCUSED));
			} else {
				states.addState(STATE_FOCUSED, button_hole_header_focused);
			}

			if (button_hole_header_enabled == null) {
				states.addState(STATE_ENABLED, res
						.getDrawable(GtokApplication.RES_BUTTON_OPENCHATS_ENABLED));
			} else {
				states.addState(STATE_ENABLED, button_hole_header_enabled);
			}

			return states;
		}
	}

	public static Drawable get_bg_message() {
		if (bg_message == null) {
			return res.getDrawable(GtokApplication.RES_BG_MESSAGE);
		} else {
			return bg_message;
		}
	}

	/**
	 * The bundled background is decoded to a bitmap and tiled on both axes, so a small texture
	 * fills the activity. The themed field is cast to BitmapDrawable, which holds when its row
	 * type is BITMAP_TYPE or TEXTURE_TYPE; a row that stores it as NINEPATCH_TYPE makes the cast
	 * throw ClassCastException.
	 */
	public static BitmapDrawable get_bg_conversation_activity() {
		BitmapDrawable ret = null;

		if (bg_conversation_activity == null) {

			ret = new BitmapDrawable(BitmapFactory.decodeResource(res,
					GtokApplication.RES_BG_CONVERSATION_ACTIVITY));
			ret.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else {
			ret = (BitmapDrawable) bg_conversation_activity;
		}

		return ret;
	}

	/**
	 * Brings the application and the given activity in line with the installed theme. If
	 * currentTheme differs from currentDatabaseTheme, the database id is adopted unless it is -1,
	 * the row is loaded and the id is saved under currentTheme. themeId then picks a style for
	 * both; setTheme only affects views inflated afterwards, so this must run before the activity
	 * sets its content view.
	 */
	public static void changeThemeActivity(Activity activity) {
		DebugLog.addLog("\n\n\n\n\t\t\t ----------------------------------------------- \n\t\t\t \t changeThemeActivity \t \n\t\t\t \t\tcurrentTheme = "
				+ GtokApplication.currentTheme + "\n\t\t\t \t\tcurrentDatabaseTheme = "
				+ GtokApplication.currentDatabaseTheme + "\n\t\t\t ----------------------------------------------- ");

		if (GtokApplication.currentTheme != GtokApplication.currentDatabaseTheme) {

			// A database id of -1 is skipped, so currentTheme keeps its value when the database
			// reports -1.
			if (GtokApplication.currentDatabaseTheme != -1)
				GtokApplication.currentTheme = GtokApplication.currentDatabaseTheme;

			// Returns immediately if a load already happened in this process, in which case the
			// fields from that earlier load stay.
			ThemesHelper.loadThemeDatabase(activity);

			SharedPreferences.Editor editor = myPreferences.edit();
			// commit writes synchronously, so a following sendIntentCheckVersion reads the value
			// saved here.
			editor.putInt("currentTheme", GtokApplication.currentTheme).commit();
		}

		DebugLog.addLog("\n\n\n\n\t\t\t ----------------------------------------------- \n\t\t\t \t despues de loadTHemeDatabase  \n\t\t\t \t\tcurrentTheme = "
				+ GtokApplication.currentTheme + "\n\t\t\t \t\tcurrentDatabaseTheme = "
				+ GtokApplication.currentDatabaseTheme + "\n\t\t\t ----------------------------------------------- ");

		// Zero is the static int's initial value, so no style is applied until some step has set
		// themeId.
		if (themeId != 0) {

			switch (themeId) {
			case ThemesConstants.YAHOO_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol);
				activity.setTheme(R.style.GoChatTheme_Protocol);
				break;
			case ThemesConstants.FACEBOOK_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol);
				activity.setTheme(R.style.GoChatTheme_Protocol);
				break;
			case ThemesConstants.ANDROID_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_AndroidPCB);
				activity.setTheme(R.style.GoChatTheme_Protocol_AndroidPCB);
				break;
			case ThemesConstants.ANDROID_DEVIL_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_AndroidDevil);
				activity.setTheme(R.style.GoChatTheme_Protocol_AndroidDevil);
				break;
			case ThemesConstants.ANDROID_ANGEL_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_AndroidAngel);
				activity.setTheme(R.style.GoChatTheme_Protocol_AndroidAngel);
				break;
			case ThemesConstants.XMAS_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_Xmas);
				activity.setTheme(R.style.GoChatTheme_Protocol_Xmas);
				break;
			case ThemesConstants.BLACK_STYLISH_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_BlackStylish);
				activity.setTheme(R.style.GoChatTheme_Protocol_BlackStylish);
				break;
			case ThemesConstants.SAN_VALENTIN_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_SanValentin);
				activity.setTheme(R.style.GoChatTheme_Protocol_SanValentin);
				break;
			case ThemesConstants.PINK_BLACK_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_PinkBlack);
				activity.setTheme(R.style.GoChatTheme_Protocol_PinkBlack);
				break;
			case ThemesConstants.PINK_WHITE_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_PinkWhite);
				activity.setTheme(R.style.GoChatTheme_Protocol_PinkWhite);
				break;
			case ThemesConstants.PINK_GRADIENT_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_PinkGradient);
				activity.setTheme(R.style.GoChatTheme_Protocol_PinkGradient);
				break;
			case ThemesConstants.FUCSIA_GRADIENT_THEME:
				mApp.setTheme(R.style.GoChatTheme_Protocol_FucsiaGradient);
				activity.setTheme(R.style.GoChatTheme_Protocol_FucsiaGradient);
				break;
			// Unknown ids get the same base protocol style as the first two cases.
			default:
				DebugLog.addLog("\t\t\t CARGO EL THEME DE FACEBOOK " + " \n\n\n\n");

				mApp.setTheme(R.style.GoChatTheme_Protocol);
				activity.setTheme(R.style.GoChatTheme_Protocol);
				break;
			}
		}
	}

	/**
	 * Reads the first theme row into the drawable fields and publishes its ids. wasLoaded is set
	 * before the query, so a failed or empty read is not repeated. A null cursor or empty result
	 * changes nothing; a SQLException keeps whatever was assigned before it; any other exception
	 * resets the ids to the application id and calls setAllNull so the getters use bundled art.
	 */
	public static void loadThemeDatabase(final Context context) {

		if (wasLoaded) {
			return;
		} else {

			wasLoaded = true;

			Cursor cursor = null;

			try {

				cursor = mApp.getContentResolver().query(
						ThemesColumns.CONTENT_URI,
						ThemesColumns.PROJECTION_ALL_FIELDS, null, null, null);
				if (cursor == null)
					return;

				if (cursor.moveToFirst()) {

					// The ids are read before any image, so a failure while decoding images leaves
					// protocolId, themeName and themeId from this row in place unless the generic
					// handler resets themeId.
					protocolId = cursor.getInt(cursor
							.getColumnIndex("protocol_id"));

					themeName = cursor.getString(cursor
							.getColumnIndex("name"));
					
					themeId = cursor
							.getInt(cursor
									.getColumnIndex("theme_id"));
					
					// Published so that changeThemeActivity can compare it with
					// GtokApplication.currentTheme.
					GtokApplication.currentDatabaseTheme = themeId;

					{
						// Each call names its columns explicitly. loadBackground handles images
						// whose kind comes from a *_type column, loadNinePatch handles images with
						// a chunk column, and loadDrawable handles plain bitmaps. A null blob
						// gives a null field and so the bundled fallback.
						bg_header_friendlist_enabled = loadBackground(cursor, "bg_header_friendlist_enabled",
								"bg_header_friendlist_enabled_type", "bg_header_friendlist_enabled_chunk");
						
						bg_header_friendlist_pressed = loadBackground(cursor, "bg_header_friendlist_pressed",
								"bg_header_friendlist_pressed_type", "bg_header_friendlist_pressed_chunk");

						bg_header_friendlist_focused = loadBackground(cursor, "bg_header_friendlist_focused",
								"bg_header_friendlist_focused_type", "bg_header_friendlist_focused_chunk");
						
						bg_header_friendlist_land_enabled = loadBackground(cursor, "bg_header_friendlist_land_enabled",
								"bg_header_friendlist_land_enabled_type", "bg_header_friendlist_land_enabled_chunk");
						
						bg_header_friendlist_land_pressed = loadBackground(cursor, "bg_header_friendlist_land_pressed",
								"bg_header_friendlist_land_pressed_type", "bg_header_friendlist_land_pressed_chunk");
						
						bg_header_friendlist_land_focused = loadBackground(cursor, "bg_header_friendlist_land_focused",
								"bg_header_friendlist_land_focused_type", "bg_header_friendlist_land_focused_chunk");
						
						bg_group_friendlist_item_1 = loadBackground(cursor, "bg_group_friendlist_item_1",
								"bg_group_friendlist_item_1_type", "bg_group_friendlist_item_1_chunk");
						
						bg_group_friendlist_item_2 = loadBackground(cursor, "bg_group_friendlist_item_2",
								"bg_group_friendlist_item_2_type", "bg_group_friendlist_item_2_chunk");
						
						bg_group_friendlist_item_3 = loadBackground(cursor, "bg_group_friendlist_item_3",
								"bg_group_friendlist_item_3_type", "bg_group_friendlist_item_3_chunk");
						
						button_openchats_enabled = loadNinePatch(cursor, "button_openchats_enabled",
								"button_openchats_enabled_chunk");
						
						button_openchats_pressed = loadNinePatch(cursor, "button_openchats_pressed",
								"button_openchats_pressed_chunk");
						
						expand_friendlist_expanded = loadDrawable(cursor, "expand_friendlist_expanded");
						
						expand_friendlist_contracted = loadDrawable(cursor, "expand_friendlist_contracted");
						
						ic_notification_new_messages = loadDrawable(cursor, "ic_notification_new_messages");
						
						ic_notification_new_messages_bubble = loadDrawable(cursor, "ic_notification_new_messages_bubble");
						
						ic_clear_text = loadDrawable(cursor, "ic_clear_text");
						
						ic_search_input = loadDrawable(cursor, "ic_search_input");
						
						ic_frame_avatar_friendlist_enabled = loadDrawable(cursor, "ic_frame_avatar_friendlist_enabled");
						
						ic_frame_avatar_friendlist_pressed = loadDrawable(cursor, "ic_frame_avatar_friendlist_pressed");
						
						ic_frame_avatar_friendlist_focused = loadDrawable(cursor, "ic_frame_avatar_friendlist_focused");
						
						ic_frame_avatar_friendlist_cut = loadDrawable(cursor, "ic_frame_avatar_friendlist_cut");
						
						input_search_left = loadNinePatch(cursor, "input_search_left",
								"input_search_left_chunk");
						
						input_search_right = loadNinePatch(cursor, "input_search_right",
								"input_search_right_chunk");
						
						st_available = loadDrawable(cursor, "st_available");
						
						st_away = loadDrawable(cursor, "st_away");
						
						st_busy = loadDrawable(cursor, "st_busy");
						
						st_offline = loadDrawable(cursor, "st_offline");
						
						button_send_conversation_enabled = loadNinePatch(cursor, "button_send_conversation_enabled",
								"button_send_conversation_enabled_chunk");

						button_send_conversation_pressed = loadNinePatch(cursor, "button_send_conversation_pressed",
								"button_send_conversation_pressed_chunk");

						button_send_conversation_focused = loadNinePatch(cursor, "button_send_conversation_focused",
								"button_send_conversation_focused_chunk");

						button_send_conversation_disabled = loadNinePatch(cursor, "button_send_conversation_disabled",
								"button_send_conversation_disabled_chunk");
						
						input_send_conversation = loadNinePatch(cursor, "input_send_conversation",
								"input_send_conversation_chunk");
						
						input_send_conversation_land = loadNinePatch(cursor, "input_send_conversation",
								"input_send_conversation_chunk");
						
						input_share = loadNinePatch(cursor, "input_share",
								"input_share_chunk");
						
						input_dialog = loadNinePatch(cursor, "input_dialog",
								"input_dialog_chunk");
						
						bg_dialog_header = loadBackground(cursor, "bg_dialog_header",
								"bg_dialog_header_type", "bg_dialog_header_chunk");

						bg_dialog_body = loadBackground(cursor, "bg_dialog_body",
								"bg_dialog_body_type", "bg_dialog_body_chunk");

						bg_dialog_no_footer = loadBackground(cursor, "bg_dialog_no_footer",
								"bg_dialog_no_footer_type", "bg_dialog_no_footer_chunk");
						
						button_dialog_footer_enabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_enabled",
								"button_dialog_footer_enabled_chunk");
						
						button_dialog_footer_disabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_disabled",
								"button_dialog_footer_disabled_chunk");
						
						button_dialog_footer_pressed = loadNinePatch(cursor, "BUTTON_DIALOG_footer_pressed",
								"button_dialog_footer_pressed_chunk");
						
						button_dialog_footer_focused = loadNinePatch(cursor, "BUTTON_DIALOG_footer_focused",
								"button_dialog_footer_focused_chunk");
						
						button_dialog_footer_left_enabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_left_enabled",
								"button_dialog_footer_left_enabled_chunk");
						
						button_dialog_footer_left_disabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_left_disabled",
								"button_dialog_footer_left_disabled_chunk");
						
						button_dialog_footer_left_pressed = loadNinePatch(cursor, "BUTTON_DIALOG_footer_left_pressed",
								"button_dialog_footer_left_pressed_chunk");
						
						button_dialog_footer_left_focused = loadNinePatch(cursor, "BUTTON_DIALOG_footer_left_focused",
								"button_dialog_footer_left_focused_chunk");
						
						button_dialog_footer_right_enabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_right_enabled",
								"button_dialog_footer_right_enabled_chunk");
						
						button_dialog_footer_right_disabled = loadNinePatch(cursor, "BUTTON_DIALOG_footer_right_disabled",
								"button_dialog_footer_right_disabled_chunk");
						
						button_dialog_footer_right_pressed = loadNinePatch(cursor, "BUTTON_DIALOG_footer_right_pressed",
								"button_dialog_footer_right_pressed_chunk");
						
						button_dialog_footer_right_focused = loadNinePatch(cursor, "BUTTON_DIALOG_footer_right_focused",
								"button_dialog_footer_right_focused_chunk");
						
						bg_slider_menu_right = loadBackground(cursor, "bg_slider_menu_right",
								"bg_slider_menu_right_type", "bg_slider_menu_right_chunk");
						
						ic_slider_menu_add_favorite = loadDrawable(cursor, "ic_slider_menu_add_favorite");
						
						ic_slider_menu_close_x = loadDrawable(cursor, "ic_slider_menu_close_x");
						
						ic_slider_menu_open_chat = loadDrawable(cursor, "ic_slider_menu_open_chat");
						
						ic_slider_menu_edit = loadDrawable(cursor, "ic_slider_menu_edit");
						
						ic_slider_menu_remove_favorite = loadDrawable(cursor, "ic_slider_menu_remove_favorite");
						
						ic_slider_menu_user = loadDrawable(cursor, "ic_slider_menu_user");
						
						bg_header_conversation_nick_enabled = loadBackground(cursor, "bg_header_conversation_nick_enabled",
								"bg_header_conversation_nick_enabled_type", "bg_header_conversation_nick_enabled_chunk");
						
						bg_header_conversation_nick_pressed = loadBackground(cursor, "bg_header_conversation_nick_pressed",
								"bg_header_conversation_nick_pressed_type", "bg_header_conversation_nick_pressed_chunk");
						
						bg_header_conversation_nick_focused = loadBackground(cursor, "bg_header_conversation_nick_focused",
								"bg_header_conversation_nick_focused_type", "bg_header_conversation_nick_focused_chunk");
						
						bg_header_conversation_nick_offline_enabled = loadBackground(cursor, "bg_header_conversation_nick_offline_enabled",
								"bg_header_conversation_nick_offline_enabled_type", "bg_header_conversation_nick_offline_enabled_chunk");
						
						bg_header_conversation_nick_land_enabled = loadBackground(cursor, "bg_header_conversation_nick_land_enabled",
								"bg_header_conversation_nick_land_enabled_type", "bg_header_conversation_nick_land_enabled_chunk");
						
						bg_header_conversation_nick_land_pressed = loadBackground(cursor, "bg_header_conversation_nick_land_pressed",
								"bg_header_conversation_nick_land_pressed_type", "bg_header_conversation_nick_land_pressed_chunk");
						
						bg_header_conversation_nick_land_focused = loadBackground(cursor, "bg_header_conversation_nick_land_focused",
								"bg_header_conversation_nick_land_focused_type", "bg_header_conversation_nick_land_focused_chunk");
						
						bg_header_conversation_nick_offline_land_enabled = loadBackground(cursor, "bg_header_conversation_nick_offline_land_enabled",
								"bg_header_conversation_nick_offline_land_enabled_type", "bg_header_conversation_nick_offline_land_enabled_chunk");
						
						button_header_conversation_enabled = loadNinePatch(cursor, "button_header_conversation_enabled",
								"button_header_conversation_enabled_chunk");
						
						button_header_conversation_pressed = loadNinePatch(cursor, "button_header_conversation_pressed",
								"button_header_conversation_pressed_chunk");
						
						button_header_conversation_focused = loadNinePatch(cursor, "button_header_conversation_focused",
								"button_header_conversation_focused_chunk");
						
						button_header_conversation_offline_enabled = loadNinePatch(cursor, "button_header_conversation_offline_enabled",
								"button_header_conversation_offline_enabled_chunk");
						
						button_header_conversation_land_enabled = loadNinePatch(cursor, "button_header_conversation_land_enabled",
								"button_header_conversation_land_enabled_chunk");
						
						button_header_conversation_land_pressed = loadNinePatch(cursor, "button_header_conversation_land_pressed",
								"button_header_conversation_land_pressed_chunk");
						
						button_header_conversation_land_focused = loadNinePatch(cursor, "button_header_conversation_land_focused",
								"button_header_conversation_land_focused_chunk");
						
						button_header_conversation_offline_land_enabled = loadNinePatch(cursor, "button_header_conversation_offline_land_enabled",
								"button_header_conversation_offline_land_enabled_chunk");
						
						ic_openchats_group = loadDrawable(cursor, "ic_openchats_group");
						
						ic_favorites_group = loadDrawable(cursor, "ic_favorites_group");
						
						ic_more_options_conversation = loadDrawable(cursor, "ic_more_options_conversation");
						
						ic_camera_conversation = loadDrawable(cursor, "ic_camera_conversation");
						
						ic_openchats_conversation = loadDrawable(cursor, "ic_openchats_conversation");
						
						ic_openchats_friendlist = loadDrawable(cursor, "ic_openchats_friendlist");
						
						ic_gallery_conversation = loadDrawable(cursor, "ic_gallery_conversation");
						
						ic_smileys_conversation = loadDrawable(cursor, "ic_smileys_conversation");
						
						ic_video_conversation = loadDrawable(cursor, "ic_video_conversation");
						
						ic_people_conversation = loadDrawable(cursor, "ic_people_conversation");
						
						ic_people_friendlist = loadDrawable(cursor, "ic_people_friendlist");
						
						ic_voice_conversation = loadDrawable(cursor, "ic_voice_conversation");
						
						ic_favorite_conversation_no_fav = loadDrawable(cursor, "ic_favorite_conversation_no_fav");
						
						ic_favorite_conversation_fav = loadDrawable(cursor, "ic_favorite_conversation_fav");
						
						bg_options_bar_conversation = loadBackground(cursor, "bg_options_bar_conversation",
								"bg_options_bar_conversation_type", "bg_options_bar_conversation_chunk");
						
						bg_options_bar_conversation_land = loadBackground(cursor, "bg_options_bar_conversation",
								"bg_options_bar_conversation_type", "bg_options_bar_conversation_chunk");
						
						bg_ad_conversation = loadBackground(cursor, "bg_ad_conversation",
								"bg_ad_conversation_type", "bg_ad_conversation_chunk");
						
						bg_ad_friendlist = loadBackground(cursor, "bg_ad_friendlist",
								"bg_ad_friendlist_type", "bg_ad_friendlist_chunk");
						
						button_message_enabled = loadNinePatch(cursor, "button_message_enabled",
								"button_message_enabled_chunk");
						
						button_message_focused = loadNinePatch(cursor, "button_message_focused",
								"button_message_focused_chunk");
						
						button_message_pressed = loadNinePatch(cursor, "button_message_pressed",
								"button_message_pressed_chunk");
						
						button_message_disabled = loadNinePatch(cursor, "button_message_disabled",
								"button_message_disabled_chunk");
						
						button_dialog_enabled = loadNinePatch(cursor, "button_dialog_enabled",
								"button_dialog_enabled_chunk");
						
						button_dialog_focused = loadNinePatch(cursor, "button_dialog_focused",
								"button_dialog_focused_chunk");
						
						button_dialog_pressed = loadNinePatch(cursor, "button_dialog_pressed",
								"button_dialog_pressed_chunk");
						
						button_dialog_disabled = loadNinePatch(cursor, "button_dialog_disabled",
								"button_dialog_disabled_chunk");
						
						bg_send_conversation = loadBackground(cursor, "bg_send_conversation",
								"bg_send_conversation_type", "bg_send_conversation_chunk");
						
						bg_openchats_bubble_friendlist = loadBackground(cursor, "bg_openchats_bubble_friendlist",
								"bg_openchats_bubble_friendlist_type", "bg_openchats_bubble_friendlist_chunk");
						
						bg_openchats_bubble_friendlist_land = loadBackground(cursor, "bg_openchats_bubble_friendlist_land",
								"bg_openchats_bubble_friendlist_land_type", "bg_openchats_bubble_friendlist_land_chunk");
						
						bg_openchats_bubble_conversation = loadBackground(cursor, "bg_openchats_bubble_conversation",
								"bg_openchats_bubble_conversation_type", "bg_openchats_bubble_conversation_chunk");
						
						bg_openchats_bubble_conversation_land = loadBackground(cursor, "bg_openchats_bubble_conversation_land",
								"bg_openchats_bubble_conversation_land_type", "bg_openchats_bubble_conversation_land_chunk");
						
						bg_openchats_friendlist = loadBackground(cursor, "bg_openchats_friendlist",
								"bg_openchats_friendlist_type", "bg_openchats_friendlist_chunk");
						
						ic_dialog_menu_state = loadDrawable(cursor, "ic_dialog_menu_state");
						
						ic_dialog_menu_automessages = loadDrawable(cursor, "ic_dialog_menu_automessages");
						
						ic_dialog_menu_change_info = loadDrawable(cursor, "ic_dialog_menu_change_info");
						
						ic_dialog_menu_status = loadDrawable(cursor, "ic_dialog_menu_status");
						
						ic_dialog_menu_avatar = loadDrawable(cursor, "ic_dialog_menu_avatar");
						
						ic_dialog_menu_logout = loadDrawable(cursor, "ic_dialog_menu_logout");
						
						ic_dialog_menu_more_options = loadDrawable(cursor, "ic_dialog_menu_more_options");
						
						ic_picture_loading_message = loadDrawable(cursor, "ic_picture_loading_message");
						
						ic_video_message = loadDrawable(cursor, "ic_video_message");
						
						ic_audio_play = loadDrawable(cursor, "ic_audio_play");
						
						ic_audio_pause = loadDrawable(cursor, "ic_audio_pause");
						
						ic_audio_stop = loadDrawable(cursor, "ic_audio_stop");
						
						ic_audio_replay = loadDrawable(cursor, "ic_audio_replay");
						
						ic_audio_rec = loadDrawable(cursor, "ic_audio_rec");
						
						ic_audio_trash = loadDrawable(cursor, "ic_audio_trash");
						
						ic_audio_play_message = loadDrawable(cursor, "ic_audio_play_message");
						
						ic_audio_pause_message = loadDrawable(cursor, "ic_audio_pause_message");
						
						ic_is_writing = loadDrawable(cursor, "ic_is_writing");
						
						bg_is_writing = loadBackground(cursor, "bg_is_writing",
								"bg_is_writing_type", "bg_is_writing_chunk");
						
						bg_openchat_contact_friendlist_enabled = loadBackground(cursor, "bg_openchat_contact_friendlist_enabled",
								"bg_openchat_contact_friendlist_enabled_type", "bg_openchat_contact_friendlist_enabled_chunk");
						
						bg_openchat_contact_friendlist_pressed = loadBackground(cursor, "bg_openchat_contact_friendlist_pressed",
								"bg_openchat_contact_friendlist_pressed_type", "bg_openchat_contact_friendlist_pressed_chunk");
						
						bg_openchat_contact_friendlist_focused = loadBackground(cursor, "bg_openchat_contact_friendlist_focused",
								"bg_openchat_contact_friendlist_focused_type", "bg_openchat_contact_friendlist_focused_chunk");
						
						cb_friendlist_checked = loadDrawable(cursor, "cb_friendlist_checked");
						
						cb_friendlist_unchecked = loadDrawable(cursor, "cb_friendlist_unchecked");
						
						bg_connection_error_conversation = loadBackground(cursor, "bg_connection_error_conversation",
								"bg_connection_error_conversation_type", "bg_connection_error_conversation_chunk");
						
						button_reconnect_friendlist_enabled = loadNinePatch(cursor, "button_reconnect_friendlist_enabled",
								"button_reconnect_friendlist_enabled_chunk");
						
						button_reconnect_friendlist_disabled = loadNinePatch(cursor, "button_reconnect_friendlist_disabled",
								"button_reconnect_friendlist_disabled_chunk");
						
						button_reconnect_friendlist_pressed = loadNinePatch(cursor, "button_reconnect_friendlist_pressed",
								"button_reconnect_friendlist_pressed_chunk");
						
						ic_default_avatar = loadDrawable(cursor, "ic_default_avatar");
						
						ic_frame_avatar_conversation_header = loadDrawable(cursor, "ic_frame_avatar_conversation_header");
						
						ic_frame_avatar_conversation_message = loadDrawable(cursor, "ic_frame_avatar_conversation_message");
						
						ic_warning_triangle = loadDrawable(cursor, "ic_warning_triangle");
						
						// Both progress images share the single bg_progress_bar_type column, so a
						// theme gives them the same drawable kind.
						bg_progress_bar_empty = loadBackground(cursor, "bg_progress_bar_empty",
								"bg_progress_bar_type", "bg_progress_bar_empty_chunk");
						
						bg_progress_bar_fill = loadBackground(cursor, "bg_progress_bar_fill",
								"bg_progress_bar_type", "bg_progress_bar_fill_chunk");
						
						// The landscape typing background has its own image and chunk columns but
						// reads the portrait bg_is_writing_type column.
						bg_is_writing_land = loadBackground(cursor, "bg_is_writing_land",
								"bg_is_writing_type", "bg_is_writing_land_chunk");
						
						ic_network_on = loadDrawable(cursor, "ic_network_on");
						
						ic_network_off = loadDrawable(cursor, "ic_network_off");
						
						ic_network_pressed = loadDrawable(cursor, "ic_network_pressed");
						
						ic_gps_on = loadDrawable(cursor, "ic_gps_on");
						
						ic_gps_off = loadDrawable(cursor, "ic_gps_off");
						
						ic_gps_pressed = loadDrawable(cursor, "ic_gps_pressed");
						
						scroll_bar = loadNinePatch(cursor, "scroll_bar",
								"scroll_bar_chunk");
						
						bg_send_conversation_land = loadBackground(cursor, "bg_send_conversation_land",
								"bg_send_conversation_land_type", "bg_send_conversation_land_chunk");
						
						ic_counter_friendlist_group = loadDrawable(cursor, "ic_counter_friendlist_group");
						
						// The four hole-button images read columns named button_hole_* and share
						// one button_hole_header_type column.
						button_hole_header_enabled = loadBackground(cursor, "button_hole_enabled",
								"button_hole_header_type", "button_hole_enabled_chunk");
						
						button_hole_header_pressed = loadBackground(cursor, "button_hole_pressed",
								"button_hole_header_type", "button_hole_pressed_chunk");
						
						button_hole_header_focused = loadBackground(cursor, "button_hole_focused",
								"button_hole_header_type", "button_hole_focused_chunk");
						
						button_hole_header_disabled = loadBackground(cursor, "button_hole_disabled",
								"button_hole_header_type", "button_hole_disabled_chunk");
						
						bg_message = loadBackground(cursor, "bg_message",
								"bg_message_chunk_type", "bg_message_chunk");
						
						bg_conversation_activity = loadBackground(cursor, "bg_conversation_activity",
								"bg_conversation_activity_type", "bg_conversation_activity_chunk");
					}
					
				}
				
				// Only an Activity has a window to redraw. The runnable goes to the application's
				// postRunnableAtFront, and invalidate marks the whole decor view for redrawing;
				// other contexts get no redraw request.
				if (Activity.class.isInstance(context)) {
					mApp.postRunnableAtFront(new Runnable() {
						
						@Override
						public void run() {
							((Activity)context).getWindow().getDecorView().invalidate();			
						}
					});
				}
				
			} catch (SQLException e) {
				// android.database.SQLException is a RuntimeException subclass, and it must be
				// caught before the generic handler because Java rejects a catch for a subtype
				// after its supertype. This path only logs, so fields already assigned stay.
				Log.d("GoChat", "\t\t\t " + " SQL EXCEPTION " + "\n\n\n\n");

				e.printStackTrace();
			} catch (Exception e) {
				Log.d("GoChat", "\t\t\t " + " EXCEPTION " + "\n\n\n\n");

				// Setting both ids to the application's own id makes them equal, so
				// changeThemeActivity sees no pending change afterwards.
				GtokApplication.currentTheme = GtokApplication.getInstance()
						.getApplicationId();
				GtokApplication.currentDatabaseTheme = GtokApplication
						.getInstance().getApplicationId();
				themeId = GtokApplication.getInstance().getApplicationId();

				setAllNull();

				e.printStackTrace();
			} finally {
				// The cursor is closed here for every outcome in which the query returned one.
				if (cursor != null)
					cursor.close();
			}

			DebugLog.addLog("\t\t\t\t\t\tSalgo de ThemesHelper.loadThemeDatabse\n\t\t\t\t\t\t\n\n\n\n\n\n\n\n\n\n\n\n");
		}

	}

	/**
	 * Decodes the named blob column into a bitmap drawable with default decode options. A null
	 * blob means the theme does not supply this image and gives null. Bytes that BitmapFactory
	 * cannot decode give a null bitmap, which is passed on to getBitmapDrawable unchanged.
	 */
	private static Drawable loadDrawable(Cursor cursor, String resColumn) {
		Drawable res = null;
		Bitmap bmp;
		int index = 0;

		index = cursor.getColumnIndex(resColumn);

		byte[] res_bytes = cursor.getBlob(index);

		if (res_bytes == null) {
			res = null;
		} else {
			bmp = BitmapFactory.decodeByteArray(res_bytes, 0, res_bytes.length);
			res = getBitmapDrawable(mApp.getResources(), bmp);
		}

		return res;
	}

	/**
	 * Wraps a bitmap in a BitmapDrawable that takes its target density from the given Resources
	 * where the platform has that constructor. Reflection failures are printed and give null,
	 * which the getters treat as no theme image.
	 */
	private static Drawable getBitmapDrawable(Resources res, Bitmap bmp) {
		Drawable d = null;

		try {
			// SDK_INT above 3 means API level 4 or later, where the (Resources, Bitmap)
			// constructor exists; older levels use the bitmap-only constructor.
			if (GtokApplication.SDK_INT > 3) {
				// The lookup is repeated here in case getInstance was never called or its lookup
				// failed.
				if (mBitmapDrawableResBitmapConstructor == null) {
					try {
						mBitmapDrawableResBitmapConstructor = BitmapDrawable.class
								.getConstructor(mBitmapDrawableResBitmapSignature);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						mBitmapDrawableResBitmapConstructor = null;
					} catch (SecurityException e) {
						e.printStackTrace();
						mBitmapDrawableResBitmapConstructor = null;
					}
				}

				d = mBitmapDrawableResBitmapConstructor
						.newInstance(res, bmp);
			} else {
				d = new BitmapDrawable(bmp);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return d;
	}

	/**
	 * Decodes the image, then wraps it as a NinePatchDrawable when the chunk column holds a valid
	 * nine-patch chunk, and as a plain bitmap drawable otherwise. A theme can therefore ship a
	 * plain image in a nine-patch slot. The empty padding Rect gives views no padding from the
	 * drawable.
	 */
	private static Drawable loadNinePatch(Cursor cursor, String resColumn,
			String chunkColumn) {
		Drawable res = null;
		Bitmap bmp;
		int index = 0;
		index = cursor.getColumnIndex(resColumn);

		byte[] res_bytes = cursor.getBlob(index);
		if (res_bytes == null) {
			res = null;
		} else {

			index = cursor.getColumnIndex(chunkColumn);

			byte[] chunk = cursor.getBlob(index);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// ARGB_8888 keeps the alpha channel and full colour depth, which translucent
			// nine-patch edges need.
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inDither = true;

			bmp = BitmapFactory.decodeByteArray(res_bytes, 0, res_bytes.length, opt);

			if (NinePatch.isNinePatchChunk(chunk))
				res = new NinePatchDrawable(bmp, chunk, new Rect(), null);
			else
				res = getBitmapDrawable(mApp.getResources(), bmp);
		}

		return res;
	}

	/*
	 * Bitmap, nine patch o textura repetida segun la columna de tipo
	 */

	private static Drawable loadBackground(Cursor cursor, String resColumn,
			String typeColumn, String chunkColumn) {

		// Reads three columns for one image: the bitmap blob, its nine-patch chunk and an int
		// type. The type chooses the wrapper: BITMAP_TYPE gives a density-aware bitmap,
		// NINEPATCH_TYPE a NinePatchDrawable built from the chunk as stored, and TEXTURE_TYPE a
		// bitmap tiled on both axes. Any other type, NO_RESOURCE included, returns null. The chunk
		// and type are read only when the image blob exists.
		Drawable res = null;
		Bitmap bmp;
		int index = 0;

		index = cursor.getColumnIndex(resColumn);

		byte[] res_bytes = cursor.getBlob(index);

		if (res_bytes == null) {
			res = null;
		} else {

			index = cursor.getColumnIndex(chunkColumn);

			byte[] chunk = cursor.getBlob(index);

			index = cursor.getColumnIndex(typeColumn);

			int type = cursor.getInt(index);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inDither = true;

			bmp = BitmapFactory.decodeByteArray(res_bytes, 0, res_bytes.length, opt);

			switch (type) {
			case BITMAP_TYPE:
				res = getBitmapDrawable(mApp.getResources(), bmp);

				break;
			case NINEPATCH_TYPE:
				res = new NinePatchDrawable(bmp, chunk,
						new Rect(), null);
				break;
			case TEXTURE_TYPE:
				// The texture case uses the bitmap-only constructor instead of getBitmapDrawable,
				// then repeats the image on both axes so a small tile covers the whole view.
				res = new BitmapDrawable(bmp);
				((BitmapDrawable) res).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

				break;
			}
		}

		return res;
	}

	/**
	 * Clears the drawable fields so each getter returns to its bundled resource. loadThemeDatabase
	 * calls it when loading throws anything other than a SQLException. It touches only drawable
	 * fields; the ids, wasLoaded and the preference are handled by the caller or left as they are.
	 */
	private static void setAllNull() {
		bg_header_friendlist_enabled = null;
		bg_header_friendlist_pressed = null;
		bg_header_friendlist_focused = null;
		bg_header_friendlist_land_enabled = null;
		bg_header_friendlist_land_pressed = null;
		bg_header_friendlist_land_focused = null;

		bg_group_friendlist_item_1 = null;

		bg_group_friendlist_item_2 = null;
		bg_group_friendlist_item_3 = null;

		button_openchats_enabled = null;
		button_openchats_pressed = null;

		expand_friendlist_expanded = null;
		expand_friendlist_contracted = null;

		ic_notification_new_messages = null;
		ic_notification_new_messages_bubble = null;

		ic_clear_text = null;
		ic_search_input = null;

		ic_frame_avatar_friendlist_enabled = null;
		ic_frame_avatar_friendlist_pressed = null;
		ic_frame_avatar_friendlist_focused = null;
		ic_frame_avatar_friendlist_cut = null;

		input_search_left = null;
		input_search_right = null;

		st_available = null;
		st_away = null;
		st_busy = null;
		st_offline = null;

		button_send_conversation_enabled = null;
		button_send_conversation_pressed = null;
		button_send_conversation_focused = null;
		button_send_conversation_disabled = null;

		input_send_conversation = null;
		input_send_conversation_land = null;

		input_share = null;

		input_dialog = null;

		bg_dialog_header = null;
		bg_dialog_body = null;
		bg_dialog_no_footer = null;

		button_dialog_footer_enabled = null;
		button_dialog_footer_disabled = null;
		button_dialog_footer_pressed = null;
		button_dialog_footer_focused = null;

		button_dialog_footer_left_enabled = null;
		button_dialog_footer_left_disabled = null;
		button_dialog_footer_left_pressed = null;
		button_dialog_footer_left_focused = null;

		button_dialog_footer_right_enabled = null;
		button_dialog_footer_right_disabled = null;
		button_dialog_footer_right_pressed = null;
		button_dialog_footer_right_focused = null;

		bg_slider_menu_right = null;
		ic_slider_menu_add_favorite = null;
		ic_slider_menu_close_x = null;
		ic_slider_menu_open_chat = null;
		ic_slider_menu_edit = null;
		ic_slider_menu_remove_favorite = null;
		ic_slider_menu_user = null;

		bg_header_conversation_nick_enabled = null;
		bg_header_conversation_nick_pressed = null;
		bg_header_conversation_nick_focused = null;
		bg_header_conversation_nick_offline_enabled = null;
		bg_header_conversation_nick_land_enabled = null;
		bg_header_conversation_nick_land_pressed = null;
		bg_header_conversation_nick_land_focused = null;
		bg_header_conversation_nick_offline_land_enabled = null;

		button_header_conversation_enabled = null;
		button_header_conversation_pressed = null;
		button_header_conversation_focused = null;
		button_header_conversation_offline_enabled = null;
		button_header_conversation_land_enabled = null;
		button_header_conversation_land_pressed = null;
		button_header_conversation_land_focused = null;
		button_header_conversation_offline_land_enabled = null;

		ic_openchats_group = null;
		ic_favorites_group = null;

		ic_more_options_conversation = null;
		ic_camera_conversation = null;
		ic_openchats_conversation = null;
		ic_openchats_friendlist = null;
		ic_gallery_conversation = null;
		ic_smileys_conversation = null;
		ic_video_conversation = null;
		ic_people_conversation = null;
		ic_people_friendlist = null;
		ic_voice_conversation = null;
		ic_favorite_conversation_no_fav = null;
		ic_favorite_conversation_fav = null;

		bg_options_bar_conversation = null;
		bg_options_bar_conversation_land = null;

		bg_ad_conversation = null;
		bg_ad_conversation_land = null;
		bg_ad_friendlist = null;

		button_message_enabled = null;
		button_message_focused = null;
		button_message_pressed = null;
		button_message_disabled = null;

		button_dialog_enabled = null;
		button_dialog_focused = null;
		button_dialog_pressed = null;
		button_dialog_disabled = null;

		bg_send_conversation = null;
		bg_message = null;
		bg_conversation_activity = null;

		bg_openchats_bubble_friendlist = null;
		bg_openchats_bubble_friendlist_land = null;
		bg_openchats_bubble_conversation = null;
		bg_openchats_bubble_conversation_land = null;

		bg_openchats_friendlist = null;

		ic_dialog_menu_state = null;
		ic_dialog_menu_automessages = null;
		ic_dialog_menu_change_info = null;
		ic_dialog_menu_status = null;
		ic_dialog_menu_avatar = null;
		ic_dialog_menu_logout = null;
		ic_dialog_menu_more_options = null;

		ic_picture_loading_message = null;
		ic_video_message = null;
		ic_audio_play = null;
		ic_audio_pause = null;
		ic_audio_stop = null;
		ic_audio_replay = null;
		ic_audio_rec = null;
		ic_audio_trash = null;
		ic_audio_play_message = null;
		ic_audio_pause_message = null;

		ic_is_writing = null;
		bg_is_writing = null;

		bg_openchat_contact_friendlist_enabled = null;
		bg_openchat_contact_friendlist_pressed = null;
		bg_openchat_contact_friendlist_focused = null;

		cb_friendlist_checked = null;
		cb_friendlist_unchecked = null;

		bg_connection_error_conversation = null;
		button_reconnect_friendlist_enabled = null;
		button_reconnect_friendlist_disabled = null;
		button_reconnect_friendlist_pressed = null;

		ic_default_avatar = null;
		ic_frame_avatar_conversation_header = null;
		ic_frame_avatar_conversation_message = null;

		ic_warning_triangle = null;

		bg_progress_bar_empty = null;
		bg_progress_bar_fill = null;

		bg_is_writing_land = null;

		ic_network_on = null;
		ic_network_off = null;
		ic_network_pressed = null;

		ic_gps_on = null;
		ic_gps_off = null;
		ic_gps_pressed = null;

		scroll_bar = null;
		bg_send_conversation_land = null;
		ic_counter_friendlist_group = null;

		button_hole_header_enabled = null;
		button_hole_header_pressed = null;
		button_hole_header_focused = null;
		button_hole_header_disabled = null;
	}

}
