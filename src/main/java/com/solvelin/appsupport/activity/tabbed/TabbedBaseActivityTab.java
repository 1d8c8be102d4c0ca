package com.solvelin.appsupport.activity.tabbed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.item.ThumbItem;

import java.util.Locale;

/**
 * A tab of a {@link TabbedBaseActivity}, owning its own content view.
 */
public abstract class TabbedBaseActivityTab extends ThumbItem {
	@Nullable
	protected transient View contentView;

	/*******************
	 * Life cycle
	 ******************/

	public TabbedBaseActivityTab(String name) { super(name, false, 0); }

	/*******************
	 * Content view
	 ******************/

	@NonNull @UiThread
	public abstract View createContentView(@Nullable ViewGroup parentView);

	@UiThread
	public void addContentView(@NonNull ViewGroup parentView) {
		// Implementations may return an existing view, possibly still attached to another parent,
		// so it is moved here rather than added twice.
		contentView = createContentView(parentView); // this may have to reattach self to the parent
		ViewParent currentParent = contentView.getParent();
		if (parentView != currentParent) {
			if (currentParent != null)
				((ViewGroup)currentParent).removeView(contentView);

			parentView.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * May be null.
	 */
	@Nullable
	public String getName() { return name; }

	/**
	 * Never null; falls back to the default tab name.
	 */
	@NonNull
	public String getUsableName() { return name != null ? name : TabbedBaseContentFragment.DEFAULT_TAB_NAME; }

	public void setVisible(boolean visible) {
		if (contentView != null)
			contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Removes the content view from its parent.
	 */
	@UiThread
	public void destroy() {
		// Assumes the view still has a ViewGroup parent whenever it is non-null.
		if (contentView != null) {
			((ViewGroup)contentView.getParent()).removeView(contentView);
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%s(name=\"%s\")", getClass().getSimpleName(), name);
	}
}
