/*
 * Fills a language spinner with the supported languages plus one special edit-translation entry.
 * initLanguageSpinner connects the adapter to the spinner. Picking the edit entry opens a
 * translation dialog. Picking a language other than the current one saves its code to preferences
 * and asks the activity for permission to restart. In both cases the spinner goes back to position
 * 0. The closed view carries its item as a tag, which the listener reads back; dropdown rows come
 * from a layout, and the edit entry's row is cached.
 */
package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.TranslationDialogPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;

import java.util.Collections;

/**
 * The same array goes to super and to items; the overrides below read items directly.
 */
public class LanguagesAdapter extends ArrayAdapter<Languages.Language> {
    protected Context context;
    protected Languages.Language[] items;

    private int textViewResourceId; // for getDropdownView()

    private LanguagesAdapter(Context context) { this(context, R.layout.language_spinner_item, createItems(context)); }
    private LanguagesAdapter(Context context, int textViewResourceId, Languages.Language[] items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
    }

	/**
	 * The current language code is read once here and compared with each later pick.
	 */
	public static void initLanguageSpinner(final BaseActivity activity, final Spinner languageSpinner) {
        final String currentLangCode = activity.currentLanguage;
        final LanguagesAdapter langs = new LanguagesAdapter(activity);
        languageSpinner.setAdapter(langs);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The language comes from the tag set in getView, not from position; a null view
                // means nothing happens.
                Languages.Language newLang = view != null ? (Languages.Language) view.getTag() : null;
                if (newLang instanceof EditTranslationItem) {
                    TranslationDialogPreference tdp = new TranslationDialogPreference(activity, null);
                    // showDialog is called by reflection with a null Bundle.
                    RH.callMethod(tdp, "showDialog", Bundle.class, null);
                    languageSpinner.setSelection(0);
                } else if (newLang != null && !newLang.code.equals(currentLangCode)) {
                    // save new language and restart activity
                    safelyLanguageRestartApp(activity, newLang);
                    languageSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The edit entry is passed as an extra item to the supported-language list.
     */
    private static Languages.Language[] createItems(Context context) {
        return Languages.getSupportedLanguages(context, Collections.<Languages.Language>singletonList(EditTranslationItem.INSTANCE));
    }

    /**
     * The preference is saved before permission is asked, so it is kept even if the restart is
     * refused.
     */
    private static void safelyLanguageRestartApp(final BaseActivity activity, Languages.Language newLang) {
        saveLanguage(activity, newLang, false);
        activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean canRestart) {
                if (canRestart)
                    AH.restartActivity(activity);
            }
        });
    }

    // Stores the language code under the "sett_language" preference
    private static Languages.Language saveLanguage(Activity activity, Languages.Language newLang, boolean withConfirmation) {
        // apply() writes the preference in the background. The configured locale's language is
        // read only for the analytics event, giving for example "en to fr".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sett_language", newLang.code).apply();
        String configLangCode = activity.getResources().getConfiguration().locale.getLanguage();
        A.sendBehaviorEvent("language change", withConfirmation ? "with confirmation" : "without confirmation");
        A.sendBehaviorEvent("language code changes", configLangCode + " to " + newLang.code);
        return newLang;
    }

    @Override
    public int getCount() { return items.length; }

    @Override
    public Languages.Language getItem(int position) { return items[position]; }

    /**
     * Item ids are simply positions.
     */
    @Override
    public long getItemId(int position){ return position; }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent){
        // A null convertView gets a new TextView. The text is fixed, and the tag carries the item
        // for the selection listener.
        TextView view = (TextView) convertView;
        if (view == null)
            view = new TextView(context);

        view.setText("Language");
        view.setTag(items[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent){
        // OBTAIN THE CELL
        Languages.Language item = items[position];
        View view;
        // The edit entry reuses its cached view. Other items reuse convertView unless it is that
        // cached view, whose colours and height differ. Otherwise a new row is inflated.
        if (item == EditTranslationItem.INSTANCE && editTranslationView != null)
            view = editTranslationView;
        else if (item != EditTranslationItem.INSTANCE && convertView != null && convertView != editTranslationView)
            view = convertView;
        else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(textViewResourceId, parent, false);
        }
        // POST-OBTAIN
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        if (item == EditTranslationItem.INSTANCE) {
            title.setText(context.getText(R.string.translation_preference_title));
            subtitle.setText("Edit translation");
            view.setBackgroundColor(AH.getColorFromThemeAttr(context, R.attr.colorPrimary));
            title.setTextColor(AH.getColorFromThemeAttr(context, R.attr.colorTextDark));
            subtitle.setTextColor(AH.getColorFromThemeAttr(context, R.attr.colorTextDark));
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            editTranslationView = view; // only cache this because may be different
        } else {
            title.setText(item.title);
            subtitle.setText(item.subtitle);
        }
        return view;
    }
    /**
     * Set the first time the edit entry's row is built; it stays null until then.
     */
    private View editTranslationView;

    /**
     * A single instance, recognised by identity comparisons in this adapter.
     */
    private static class EditTranslationItem extends Languages.Language {
        static EditTranslationItem INSTANCE = new EditTranslationItem();

        /**
         * Title and subtitle are null; getDropDownView sets this entry's text itself.
         */
        EditTranslationItem() { super("x-translation", null, null); }

        /**
         * One above SORT_PRIORITY_CONFIG_LANG.
         */
        @Override
        public int getSortBoostScore() { return Languages.SORT_PRIORITY_CONFIG_LANG + 1; }
    }
}
