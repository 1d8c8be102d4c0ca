/*
 * Checks that an update broadcast makes ClockAppWidgetProvider set a click action on the widget
 * that opens a launcher activity.
 */
package com.calnotro.launcher.apps.widgets.clock;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calnotro.launcher.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockAppWidgetProviderTest
{
	@Test
	public void updateSetsClickIntentOnWidget()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The shadow manager creates a widget instance for the provider with its layout and
		// returns its id.
		int id = widgets.createWidget(ClockAppWidgetProvider.class, R.layout.widget);

		// Limiting the broadcast to the app's own package with the widget id makes the provider's
		// update path run for that widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// The broadcast is delivered on the main looper, so it must be idled before the widget's
		// views are read.
		shadowOf(Looper.getMainLooper()).idle();

		View widget = widgets.getViewFor(id).findViewById(R.id.Widget);
		// performClick returns true only when a click handler is attached; the started intent must
		// be MAIN with the launcher category.
		assertTrue(widget.performClick());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
