package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.adapter.LanguagesAdapter;

/**
 * The navigation drawer: a fragment in the drawer pane (R.id.drawer_layout) of the activity's
 * DrawerLayout. A click on one of its entries goes to the activity's onDrawerItemSelected and
 * closes the drawer.
 */
public class BaseDrawerFragment<A extends BaseActivity<?, ?, ?>> extends Fragment implements View.OnClickListener {
	protected A activity;

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (A) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		for (int id : new int[]{R.id.actionSettings, R.id.more_apps, R.id.rating_stars_container, R.id.actionNewTab}) {
			View entry = view.findViewById(id);
			if (entry != null)
				entry.setOnClickListener(this);
		}
		// The new-tab entry serves tabbed activities only.
		view.findViewById(R.id.actionNewTab).setVisibility(getActivity() instanceof TabbedBaseActivity ? View.VISIBLE : View.GONE);
		Spinner languageSpinner = view.findViewById(R.id.language_spinner);
		if (languageSpinner != null)
			LanguagesAdapter.initLanguageSpinner((BaseActivity) getActivity(), languageSpinner);
		return view;
	}

	@Override
	public void onClick(View entry) {
		activity.onDrawerItemSelected(entry.getId());
		closeDrawer();
	}

	/** The DrawerLayout is the parent of the drawer pane */
	protected DrawerLayout getDrawerLayout() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout).getParent();
	}

	public void openDrawer() {
		getDrawerLayout().openDrawer(GravityCompat.START);
	}

	public void closeDrawer() {
		getDrawerLayout().closeDrawer(GravityCompat.START);
	}

	public boolean isDrawerOpen() {
		return getDrawerLayout().isDrawerOpen(GravityCompat.START);
	}

	/** Whether the activity opens the drawer each time it resumes */
	public boolean canOpenDrawerOnAppStart() {
		return false;
	}
}
