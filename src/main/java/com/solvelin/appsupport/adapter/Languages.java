package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The UI languages the app offers (R.array.supported_languages) plus "system default" (code "").
 * <p>
 * Order: ascending sort score, then title. The configured language (setting "sett_language", the
 * system's while that is "", as BaseApplication.settLanguage) is listed even when not offered and
 * scores SORT_PRIORITY_CONFIG_LANG, the lowest, so it is always first: LanguagesAdapter's spinner
 * selects position 0 when it is set up and after each choice, and must find the language in use
 * there. An extra item scoring SORT_PRIORITY_CONFIG_LANG + 1 comes right after it; plain languages
 * score 0.
 */
public class Languages {
	public static final int SORT_PRIORITY_CONFIG_LANG = -2;

	/** One language: its code (saved as "sett_language"), its own name and its name in the UI language. */
	public static class Language {
		public final String code;
		public final String title;
		public final String subtitle;
		int sortBoostScore;

		public Language(String code, String title, String subtitle) {
			this.code = code;
			this.title = title;
			this.subtitle = subtitle;
		}

		public int getSortBoostScore() {
			return sortBoostScore;
		}
	}

	/**
	 * @return the supported languages and the extra items, sorted as the class comment says
	 */
	public static Language[] getSupportedLanguages(Context context, List<Language> extraItems) {
		String configCode = AH.getSettings(context).getString("sett_language", "");
		if (configCode.isEmpty())
			configCode = Resources.getSystem().getConfiguration().locale.getLanguage();
		Locale uiLocale = context.getResources().getConfiguration().locale;

		List<String> codes = new ArrayList<>();
		codes.add("");
		codes.add(configCode);
		for (String code : context.getResources().getStringArray(R.array.supported_languages))
			if (!codes.contains(code))
				codes.add(code);

		List<Language> languages = new ArrayList<>(extraItems);
		for (String code : codes) {
			Language language;
			if (code.isEmpty()) {
				Locale system = Resources.getSystem().getConfiguration().locale;
				language = new Language(code, system.getDisplayLanguage(system), "System default");
			} else {
				Locale locale = new Locale(code);
				language = new Language(code, locale.getDisplayLanguage(locale), locale.getDisplayLanguage(uiLocale));
			}
			if (code.equals(configCode))
				language.sortBoostScore = SORT_PRIORITY_CONFIG_LANG;
			languages.add(language);
		}

		Collections.sort(languages, new Comparator<Language>() {
			@Override
			public int compare(Language a, Language b) {
				int byScore = Integer.compare(a.getSortBoostScore(), b.getSortBoostScore());
				return byScore != 0 ? byScore : a.title.compareToIgnoreCase(b.title);
			}
		});
		return languages.toArray(new Language[0]);
	}
}
