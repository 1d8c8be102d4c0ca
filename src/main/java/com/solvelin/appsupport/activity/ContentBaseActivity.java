package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import com.javax.genericclasses.GenericClasses;

/**
 * An activity whose content is one fragment of type F, shown in the content area; the fragment
 * gets the options menu and is told when the activity has finished its initialisation.
 */
public abstract class ContentBaseActivity<APP extends BaseApplication, F extends BaseContentFragment<APP, ?>, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState> extends BaseActivity<APP, DF, AS> {
	public static final String CONTENT_FRAGMENT_TAG = "content_fragment";

	public F fragContent;

	@Override
	protected void initToolbar() {
		// super.initToolbar creates the options menu, which goes on to the content fragment, so
		// the fragment has to exist by then.
		initContentFragment();
		super.initToolbar();
	}

	@SuppressWarnings("unchecked")
	protected void initContentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager has restored the fragment in super.onCreate.
		fragContent = (F) fm.findFragmentByTag(CONTENT_FRAGMENT_TAG);
		if (fragContent == null) {
			fragContent = getNewContentFragment();
			// commitNow runs the fragment's onCreate here, before it gets the menu; its view is
			// created in onStart.
			fm.beginTransaction().add(getContainerView().getId(), fragContent, CONTENT_FRAGMENT_TAG).commitNow();
		}
	}

	@SuppressWarnings("unchecked")
	protected F getNewContentFragment() {
		try {
			// Index 1 is F; it needs an accessible no-argument constructor.
			return (F) GenericClasses.resolveRawArguments(ContentBaseActivity.class, this)[1].newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		fragContent.menu = menu;
		fragContent.inflateMenu();
		return res;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onStart, so the fragment has its view.
		fragContent.onInitFinished();
	}
}
