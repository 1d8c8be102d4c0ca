package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

/**
 * The content fragment of a ContentBaseActivity: the activity shows its layout in the content
 * area, hands it the options menu and tells it when its initialisation is finished.
 */
public abstract class BaseContentFragment<APP extends BaseApplication, A extends ContentBaseActivity<APP, ?, ?, ?>> extends Fragment {
	/** The host activity, set on attach, so also before onCreate of a fragment restored by the system */
	protected A activity;
	/** The options menu, set before inflateMenu */
	protected Menu menu;

	/** Layout of the fragment's view */
	public abstract int getFragmentLayoutId();

	/** Fills {@link #menu} */
	protected abstract void inflateMenu();

	/** Called once the host activity has finished its initialisation and the fragment has its view */
	protected void onInitFinished() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (A) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getFragmentLayoutId(), container, false);
	}

	/** True while the host activity is finishing or the fragment is removed or detached */
	public boolean isFinishing() {
		FragmentActivity host = getActivity();
		return host == null || host.isFinishing() || isRemoving();
	}
}
