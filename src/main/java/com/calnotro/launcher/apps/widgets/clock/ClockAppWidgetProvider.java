/*
 * The widget update broadcast is handled directly in onReceive. For ACTION_APPWIDGET_UPDATE it
 * inflates the widget layout, makes the R.id.Widget view fire a MAIN/LAUNCHER activity intent when
 * tapped, and applies that to every widget id in the broadcast. super.onReceive is never called,
 * so the other AppWidgetProvider callbacks such as onUpdate and onDeleted are not dispatched, and
 * every other action is ignored.
 */
package com.calnotro.launcher.apps.widgets.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.calnotro.launcher.apps.R;
import com.zalvotec.debug.D;

public class ClockAppWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        D.i();
		
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			// The intent has no component or package set, so which activity opens is left to the
			// system's intent resolution.
			Intent androidAlarmClockAppIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, androidAlarmClockAppIntent, 0 /* no flags */);
			remoteViews.setOnClickPendingIntent(R.id.Widget, pendingIntent);
			AppWidgetManager.getInstance(context).updateAppWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), remoteViews);
		}
	}
	
}
