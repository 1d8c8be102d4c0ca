/*
 * This is the abstract base for image-search activities, with generic parameters for the
 * application, content fragment, drawer fragment and state types. It works in two modes, chosen by
 * the start intent's action. Started with ACTION_SEARCH, it acts as a picker: there is no drawer,
 * and opening an image returns that file's Uri as the activity result and finishes. Otherwise it
 * shows a drawer and opening an image only shows a toast. It also forwards memory-pressure
 * callbacks to MemoryTrimmer, can size its window as a dimmed popup, and takes its title from
 * EXTRA_TITLE.
 */
package com.zalvotec.ImageSearchActivity;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;

public abstract class BasicSearchActivity<APP extends BaseApplication,
		F extends BasicSearchFragment<APP, ?>,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
		extends ContentBaseActivity<APP, F, DF, AS> {

	public static final String ACTION_SEARCH = "com.calnotro.hdwallpapers.SEARCH";
	//when true, the activity is shown as a dimmed popup window
	protected boolean showAsPopup = false;
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The framework's own trimming runs first, then the same level is passed on to
		// MemoryTrimmer.
		MemoryTrimmer.trim(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// onLowMemory has no level, so the most severe trim level, TRIM_MEMORY_COMPLETE, is used.
		MemoryTrimmer.trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
	}

	public static final String EXTRA_SEARCH_PROVIDER = "searchProvider";
	public static final String EXTRA_QUERY = "query";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_RES_X = "resX";
	public static final String EXTRA_RES_Y = "resY";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_AUTOSEARCH = "autosearch";
	public static final String EXTRA_THUMB_INFO = "thumbInfo";
	public static final String EXTRA_THUMB_PADDING = "thumbPadding";
	public static final String EXTRA_THUMB_WIDTH_DP = "thumbWidthDp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showAsPopup is read here, so a subclass must set it before onCreate runs, for example in
		// a field initializer or constructor; setting it later does not change the window.
		if(showAsPopup){
			// This must happen before super.onCreate so the window is configured before content is
			// set.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// The window is sized from 310 and 300 passed through AH.px for height and width.
			int dialogHeightPx = AH.px(this, 310f);
			int dialogWidthPx = AH.px(this, 300f);
			params.height = dialogHeightPx;
			params.width = dialogWidthPx;
			// alpha 1.0 keeps the popup fully opaque, while dimAmount 0.5 darkens what lies behind
			// it by half.
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
		}
		super.onCreate(savedInstanceState);
	}

	@Override protected boolean hasDrawer() {
		// In search (picker) mode the drawer is hidden; every other launch gets one.
		return !isSearchAction();
	}

	protected void onImageOpen(File file, SearchGalleryAdapter.Item item, int pos) {
		// A null file means the image could not be obtained, so an error dialog is shown instead
		// of opening anything.
		if(file == null){
			dialogInfo(
					R.string.Error_downloading_image, R.string.Image_fetch_failed);
		} else {
			if(!isSearchAction()) {
				toast("image open at position " + pos);
			} else {
				// In picker mode the caller receives the file's Uri with RESULT_OK, and this
				// activity closes.
				Intent result = new Intent();
				result.setData(Uri.fromFile(file));
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}


	public boolean isSearchAction(){
		Intent startIntent = getIntent();
		// A missing intent or missing action gives false, so only an exact ACTION_SEARCH match
		// turns on picker mode.
		return startIntent != null && startIntent.getAction() != null ?
				startIntent.getAction().equals(ACTION_SEARCH) : false;
	}

	@Override
	public String getActionbarTitle() {
		Intent intent = getIntent();
		// When EXTRA_TITLE is absent, the superclass title is used.
		return intent.hasExtra(EXTRA_TITLE) ?
				intent.getStringExtra(EXTRA_TITLE) :
				super.getActionbarTitle();
	}
}
