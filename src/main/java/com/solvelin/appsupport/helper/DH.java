package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.content.ContextCompat;

import com.solvelin.appsupport.R;

import java.util.regex.Pattern;

/**
 * Drawable helper: colours, tinting and menu icons.
 */
public class DH {
	/** Single-colour icons in the material naming, e.g. ic_menu_black_24dp, ic_search_white_18dp. */
	private static final Pattern TINTABLE_NAME = Pattern.compile(".*_(black|white)_\\d+dp");

	/** HSV to an opaque ARGB colour; hue in degrees 0-360, saturation and value 0-1. */
	public static int getColorForHue(int hue, float saturation, float value) {
		return Color.HSVToColor(new float[]{hue, saturation, value});
	}

	/**
	 * Tints a mutated copy of the drawable with color. A null drawable gives null, and color 0
	 * (no tint colour resolved) gives the drawable unchanged.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		if (drawable == null || color == 0)
			return drawable;
		drawable = drawable.mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	/** The drawable tinted with the theme's drawableTintMenuAction colour (toolbar icons). */
	public static Drawable getDrawableTintedMenuAction(Context context, int drawableRes) {
		return tintDrawable(ContextCompat.getDrawable(context, drawableRes),
				AH.getColorFromThemeAttr(context, R.attr.drawableTintMenuAction));
	}

	/** True for single-colour glyphs, named as material icons are (..._black_24dp), that take a tint. */
	public static boolean isDrawableNameTintable(String drawableName) {
		return TINTABLE_NAME.matcher(drawableName).matches();
	}

	/**
	 * The icon with a small triangle in its bottom-right corner, marking an item that opens a
	 * submenu. The triangle takes the tintAttr colour when the icon is tinted, grey otherwise.
	 */
	public static Drawable getSubmenuDrawable(Context context, Drawable icon, boolean tint, int tintAttr) {
		Path path = new Path();
		path.moveTo(24, 17);
		path.lineTo(24, 24);
		path.lineTo(17, 24);
		path.close();
		ShapeDrawable marker = new ShapeDrawable(new PathShape(path, 24, 24));
		marker.getPaint().setColor(tint ? AH.getColorFromThemeAttr(context, tintAttr) : Color.GRAY);
		marker.setIntrinsicWidth(icon.getIntrinsicWidth());
		marker.setIntrinsicHeight(icon.getIntrinsicHeight());
		return new LayerDrawable(new Drawable[]{icon, marker});
	}
}
