package com.solvelin.appsupport.activity;

/**
 * A content fragment shown in a tab.
 */
public abstract class TabbedBaseContentFragment<APP extends BaseApplication, A extends ContentBaseActivity<APP, ?, ?, ?>> extends BaseContentFragment<APP, A> {
	/** Name shown for a tab that has none */
	public static final String DEFAULT_TAB_NAME = "New tab";
}
