package com.solvelin.appsupport.adapter.item;

import android.content.Context;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;

import java.util.ArrayList;

/**
 * A theme that the theme setting offers: the name stored in the "sett_theme" setting and the style
 * it stands for.
 */
public class ThemeInfo {
	/** The themes the theme setting offers, the default first; filled by an initialiser. */
	public static final ArrayList<ThemeInfo> themes = new ArrayList<>();

	/**
	 * Fills {@link #themes} with the app's light and dark themes and returns the name of the
	 * default theme.
	 */
	public static final Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override
		public String run(Context context) {
			themes.clear();
			themes.add(new ThemeInfo("light", R.style.AppTheme_Light));
			themes.add(new ThemeInfo("dark", R.style.AppTheme_Dark));
			return themes.get(0).name;
		}
	};

	public final String name;
	public final int themeResid;

	public ThemeInfo(String name, int themeResid) {
		this.name = name;
		this.themeResid = themeResid;
	}

	/**
	 * @return the theme of that name, or the default theme when the list has none of that name
	 */
	public static ThemeInfo get(String name) {
		for (ThemeInfo theme : themes) {
			if (theme.name.equals(name))
				return theme;
		}
		return themes.get(0);
	}
}
