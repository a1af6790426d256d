/*
 * Shows the activity's options menu as a PopupMenu anchored to a view. The activity fills and
 * prepares the popup's menu through its own options-menu callbacks. Item clicks go to
 * onMenuItemSelected with the options-panel feature id, and returning false reports them as not
 * consumed. showOptionsMenuPopup builds and shows the popup in one call.
 */
package com.brivaria.gochat.view;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

public class PopupMenuCompat
{
	PopupMenu menu;
	public PopupMenuCompat( final Activity activity, View anchor )
	{
		menu = new PopupMenu( activity, anchor );
		
		activity.onCreateOptionsMenu( menu.getMenu() );
		activity.onPrepareOptionsMenu( menu.getMenu() );
		
		menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick( MenuItem item )
			{
				activity.onMenuItemSelected( Window.FEATURE_OPTIONS_PANEL, item );
				return false;
			}
		} );
	}

	public void show()
	{
		menu.show();
	}
	
	public static void showOptionsMenuPopup( final Activity activity, View anchor )
	{
		PopupMenuCompat	newMenu = new PopupMenuCompat( activity, anchor );
		newMenu.show();
	}
}
