package com.peltadex.android.horizoncalllibrary.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * The home-screen widget: the app icon with the number of unread messages, which opens the app.
 * Session.UpdateWidget sets the count and then broadcasts an update to every placed widget.
 */
public class HorizonBadgeNotifications extends AppWidgetProvider
{
	private static int unreadMessages = 0;

	public static void SetUnreadMessages(int count)
	{
		unreadMessages = count;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(Session.PackageName, Session.MainClassName));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_badge);
			views.setTextViewText(R.id.textViewUnreadMessages, String.valueOf(unreadMessages));
			views.setViewVisibility(R.id.textViewUnreadMessages, unreadMessages > 0 ? View.VISIBLE : View.GONE);
			views.setOnClickPendingIntent(R.id.imageViewWidgetIcon, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
