package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preference whose dialog lets the user write their own text for any of the app's strings. Saving
 * stores it as setting "user_translation_&lt;string name&gt;" (an empty text removes it) and bumps
 * "user_translation_version"; BaseResources answers the string with it, and a BaseActivity
 * restarts on the version change.
 */
public class TranslationDialogPreference extends DialogPreference {

	public TranslationDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds and shows the dialog itself: DialogPreference's own showDialog needs a
	 * PreferenceManager, which this preference lacks when it is used outside a PreferenceScreen.
	 */
	@Override
	protected void showDialog(Bundle state) {
		final Context context = getContext();
		final List<String> names = new ArrayList<>();
		for (Field field : R.string.class.getFields())
			names.add(field.getName());
		Collections.sort(names);

		final Spinner nameSpinner = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nameSpinner.setAdapter(adapter);
		final EditText text = new EditText(context);
		nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				text.setText(context.getResources().getText(
						context.getResources().getIdentifier(names.get(position), "string", context.getPackageName())));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = AH.px(context, 16);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(nameSpinner);
		layout.addView(text);

		new AlertDialog.Builder(context)
				.setTitle(R.string.translation_preference_title)
				.setView(layout)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(names.get(nameSpinner.getSelectedItemPosition()), text.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	protected void save(String name, String text) {
		SharedPreferences settings = AH.getSettings(getContext());
		String key = BaseResources.USER_TRANSLATION_PREFIX + name;
		SharedPreferences.Editor editor = settings.edit();
		if (text.isEmpty())
			editor.remove(key);
		else
			editor.putString(key, text);
		editor.putInt("user_translation_version", settings.getInt("user_translation_version", 0) + 1).apply();
		if (getContext() instanceof BaseActivity)
			((BaseActivity<?, ?, ?>) getContext()).loadAndApplySettings();
	}
}
