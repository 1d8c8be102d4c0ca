/*
 * Holds the tab list and the selected tab; the list field is final, so the activity and adapter
 * share one list.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivityState;

import java.util.ArrayList;

public class TabbedBaseActivityState<T extends TabbedBaseActivityTab> extends BaseActivityState {
	@NonNull
	public final ArrayList<T> tabs = new ArrayList<>();
	@Nullable
	public T selectedTab;
}
