package com.solvelin.appsupport.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.support.v7.view.SupportMenuInflater;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.runnables.Function2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A menu inflater that gives each inflated item with an icon the drawable made by its icon
 * creator, told whether the item shows in the bar (an action of the top menu) or in the overflow
 * or a submenu, so the two get their own tints. It is AppCompat's inflater, so the items' app:
 * attributes (showAsAction, actionViewClass, actionProviderClass) are read as well.
 */
public class BaseMenuInflater extends SupportMenuInflater {
	protected final Context context;
	protected Function2<Drawable, Integer, Boolean> iconCreator;

	public BaseMenuInflater(Context context) {
		super(context);
		this.context = context;
	}

	/** @param iconCreator makes the drawable for (icon resource id, is in the bar) */
	public void setIconCreator(Function2<Drawable, Integer, Boolean> iconCreator) {
		this.iconCreator = iconCreator;
	}

	@Override
	public void inflate(int menuRes, Menu menu) {
		super.inflate(menuRes, menu);

		// The inflated items are found again by the ids that the menu XML gives them.
		XmlResourceParser parser = context.getResources().getXml(menuRes);
		try {
			int menuDepth = 0;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.END_TAG && "menu".equals(parser.getName())) {
					menuDepth--;
				} else if (type == XmlPullParser.START_TAG && "menu".equals(parser.getName())) {
					menuDepth++;
				} else if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					int id = 0, iconResId = 0, showAsAction = 0;
					// by name, as showAsAction may be in the android or the app namespace
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String name = parser.getAttributeName(i);
						if ("id".equals(name))
							id = parser.getAttributeResourceValue(i, 0);
						else if ("icon".equals(name))
							iconResId = parser.getAttributeResourceValue(i, 0);
						else if ("showAsAction".equals(name))
							showAsAction = parser.getAttributeIntValue(i, 0);
					}
					// An item without an id can't be found again and keeps its plain icon.
					if (iconResId != 0 && id != 0) {
						boolean isTopMenu = menuDepth == 1 && (showAsAction & (MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_IF_ROOM)) != 0;
						menu.findItem(id).setIcon(iconCreator.run(iconResId, isTopMenu));
					}
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new InflateException("Error inflating menu XML", e);
		} finally {
			parser.close();
		}
	}
}
