package com.brivaria.gochat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Home screen widget showing the last event: the avatar and name of the contact it came from and
 * its text (the last messages, or "is now online"). With no last event it shows the user's own
 * name and status. Tapping the widget opens the app. The service fills the widget in; when the
 * launcher asks for an update, the request is passed on to the service, or, with no service
 * running, the widget shows the app's name and a "click to open" line.
 */
public class LastStatusWidgetProvider extends AppWidgetProvider {

	private static LastStatusWidgetProvider sInstance;

	public static LastStatusWidgetProvider getInstance() {
		if (sInstance == null)
			sInstance = new LastStatusWidgetProvider();
		return sInstance;
	}

	/**
	 * Whether at least one of these widgets is on a home screen.
	 */
	public static boolean hasInstances(Context context) {
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, LastStatusWidgetProvider.class));
		return ids != null && ids.length > 0;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (GtokApplication.getInstance().mService == null) {
			performEmptyUpdate(context);
		} else {
			Intent i = new Intent(GtokService.ACTION_WIDGET_UPDATE);
			i.putExtra(GtokService.EXTRA_CMD, GtokService.EXTRA_CMD_UPDATE_ALL);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.sendBroadcast(i);
		}
	}

	/**
	 * Shows person's name with the service's last event text, or, when person is null, the
	 * user's own name and status. context is the service. A null appWidgetIds updates every
	 * widget.
	 */
	public void performUpdate(Context context, int[] appWidgetIds, Bitmap avatar, Person person) {
		String name = null;
		String text = null;
		if (person != null) {
			name = person.getName();
			text = ((GtokService) context).getLastEventDescription();
		} else {
			GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
			Person host = contactList != null ? contactList.getHost() : null;
			if (host != null) {
				name = host.getName();
				text = host.getSubnick();
			}
		}

		RemoteViews views = buildViews(context);
		views.setTextViewText(R.id.widget_name, name != null ? name : "");
		views.setTextViewText(R.id.widget_text, text != null ? text : "");
		if (avatar != null)
			views.setImageViewBitmap(R.id.widget_avatar, avatar);
		else
			views.setImageViewResource(R.id.widget_avatar, context.getApplicationInfo().icon);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null)
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, LastStatusWidgetProvider.class));
		manager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * The signed-out look: the app's icon and name over a "click to open" line.
	 */
	public void performEmptyUpdate(Context context) {
		RemoteViews views = buildViews(context);
		views.setTextViewText(R.id.widget_name,
				context.getApplicationInfo().loadLabel(context.getPackageManager()));
		views.setTextViewText(R.id.widget_text, context.getString(R.string.click_to_open));
		views.setImageViewResource(R.id.widget_avatar, context.getApplicationInfo().icon);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(
				new ComponentName(context, LastStatusWidgetProvider.class)), views);
	}

	/**
	 * The widget layout, with a tap opening the login activity.
	 */
	private RemoteViews buildViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_last_status);
		Intent intent = new Intent(context, GtokApplication.getInstance().getLoginActivityClass());
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_avatar, pending);
		views.setOnClickPendingIntent(R.id.widget_name, pending);
		views.setOnClickPendingIntent(R.id.widget_text, pending);
		return views;
	}
}
