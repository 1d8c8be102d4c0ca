package com.calnotro.launcher.apps;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * The host view of an app widget on the launcher workspace.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView
{
	public LauncherAppWidgetHostView(Context context)
	{
		super(context);
	}
}
