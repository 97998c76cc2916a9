package com.branevio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.RemoteViews;

// Widget showing the stored prayer times in a row; tapping it opens
// the main activity.
public class SimpleSalatPrayerRowWidget extends AppWidgetProvider {

	private PowerManager pm;
	private PowerManager.WakeLock wl;

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds ) {

		final int N = appWidgetIds.length;

		SharedPreferences data = context.getSharedPreferences( "data",
				Context.MODE_PRIVATE );

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for ( int i = 0; i < N; i++ ) {
			int appWidgetId = appWidgetIds[i];

			Intent intent = new Intent( context, SimpleSalat.class );
			// A distinct action per widget id keeps the PendingIntents distinct. With request code
			// 0 and no flags, intents differing only in extras would share one PendingIntent.
			intent.setAction( "widget" + appWidgetId );

			// The launch intent has no "date" extra, so SimpleSalat opens without the onNewIntent
			// dialog.
			PendingIntent pendingIntent = PendingIntent.getActivity( context,
					0, intent, 0 );

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews( context.getPackageName(),
					R.layout.prayer_row );
			views.setOnClickPendingIntent( R.id.widgetTable, pendingIntent );

			// Uses the same "data" keys as the activity. N\A shows until a time is stored. Values
			// are read once per update, not live.
			views.setTextViewText( R.id.lblfajrvalue,
					data.getString( "Fajr", "N\\A" ) );
			views.setTextViewText( R.id.lblsunrisevalue,
					data.getString( "Shuruq", "N\\A" ) );
			views.setTextViewText( R.id.lblzuhrvalue,
					data.getString( "Zuhr", "N\\A" ) );
			views.setTextViewText( R.id.lblasrvalue,
					data.getString( "Asr", "N\\A" ) );
			views.setTextViewText( R.id.lblmaghribvalue,
					data.getString( "Maghrib", "N\\A" ) );
			views.setTextViewText( R.id.lblishavalue,
					data.getString( "Isha", "N\\A" ) );

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget( appWidgetId, views );

		}

	}
}
