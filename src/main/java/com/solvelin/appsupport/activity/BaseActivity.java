/*
 * Provides a generic activity base that sets up theme, locale, analytics, ads, a toolbar with an
 * optional navigation drawer, and a serializable per-activity state object of type AS, plus
 * helpers for drawables, toasts, dialogs and runtime permissions. onCreate runs a fixed order:
 * theme preparation, ad manager, state restore, settings load, and only then super.onCreate and
 * the content layout, so theme and locale are set before any view is inflated. The state object
 * survives recreation through the saved-instance Bundle, and survives a settings-triggered restart
 * through a static cache file that initState reads back once. Activity results go first to
 * callbacks stored in the state, then to billing, then to processActivityResult. Permission
 * requests wait in a queue and are shown to the user one at a time.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.WidgetMapper;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogLoading;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Abstract base activity that wraps common functionality:
 * toolbar, drawer, ads, settings, drawables, toasts and runtime permissions.
 */
public abstract class BaseActivity<APP extends BaseApplication, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState> extends AppCompatActivity implements AdManagerEventsListener, InterstitialAdLoader.InterstitialAdEventsListener {
	/**
	 * Set by initDrawerFragment only when hasDrawer returns true; otherwise it stays null, which
	 * is why _canReopenDrawerOnStart checks it before use.
	 */
	public DF fragDrawer;
	public Toolbar menuToolbar;
	/**
	 * Holds the menu last passed to onCreateOptionsMenu, which initToolbar calls with the
	 * toolbar's own menu; onDestroy clears it.
	 */
	public Menu menu;
	public ViewGroup rootLayout;

	public AdManager adManager;
	/**
	 * Copied from the application by loadSettings; loadAndApplySettings compares the old and new
	 * values to decide whether the activity must restart.
	 */
	public String currentLanguage, currentTheme;
	public int currentUserTranslationVersion;


	/**
	 * Created lazily by getResources, so every resource lookup made through this activity goes
	 * through one BaseResources instance.
	 */
	public Resources resources;

	/**
	 * A soft reference lets the garbage collector drop the last toast; toast and getLastToast must
	 * therefore handle a cleared reference.
	 */
	protected SoftReference<Toast> lastToastRef;

	public APP app;

	protected long appStartMs;

	/**
	 * Static so it outlives the activity instance being restarted:
	 * requestRestartActivityPermission sets it, and the next initState call without a Bundle reads
	 * it and sets it back to null.
	 */
	protected static File stateFileCache = null;
	public static final String ACTIVITY_STATE_KEY = "ACTIVITY.STATE";

	/**
	 * Never null after onCreate, because initState falls back to a new instance; onActivityResult
	 * and startActivityForResult synchronize on its requestCallbacks.
	 */
	public AS state = null;

	/**Flag that is set to true once initialisation is complete
	 * Can be reset to false temporarily when necessary
	 */
	public boolean initialised = false;
	/**
	 * Request codes handed out by startActivityForResult with a callback start at 0x5000 (20480)
	 * and count up, so they differ from RequestCode.SETTINGS (1000).
	 */
	protected int nextAutoRequestId = 0x5000;

	/** Set when the activity was recreated because the screen orientation changed */
	protected boolean recreatedByScreenOrientationChange = false;
	/** If application started fresh, not from BACK/HOME/RECENT apps*/
	protected boolean isFreshStart = false;

	/**
	 * Volatile because the UI thread and the timer thread itself both write it; non-null only
	 * while an onStop countdown is running.
	 */
	protected volatile Thread sessionEndTimer;

	/**
	 * Stubs for onCreateOptionsMenu() and onOptionsItemSelected() can be avoided if settings have a resource named actionSettings
	 */

	protected Function1<String, Context> getThemesInitialiser() {
		// Passed to AH.prepareActivity at the start of onCreate; subclasses can override it to
		// supply a different themes initialiser.
		return ThemeInfo.themesListInitialiser;
	}

	/**
	 * A zero attribute id skips the lookup and returns color 0; an attribute missing from the
	 * theme also yields 0 through getColor's default value.
	 */
	protected static int _resolveAttrColor(Context context, int tintAttrResId) {
		int tintColor = 0;
		if (tintAttrResId != 0) {
			TypedArray tintColorAttrArray = context.obtainStyledAttributes(new int[]{tintAttrResId});
			tintColor = tintColorAttrArray.getColor(0, 0);
			tintColorAttrArray.recycle();
		}
		return tintColor;
	}

	/**
	 * The class opened by openSettings with RequestCode.SETTINGS.
	 */
	public abstract Class<?> getPreferenceClass();

	@Deprecated
	public int getAdCode(boolean interstitial) {
		// Returns a string resource id, not the code itself; getAdCodeString turns it into the
		// text.
		return interstitial ? R.string.ad_fs_code : R.string.ad_code;
	}

	/** returns the ad code coded in R.string.ad_code(_fs) */
	public String getAdCodeString(boolean interstitial) {
		String ret = getString(getAdCode(interstitial));
		D.d("Ad code: " + ret);
		return ret;
	}

	/** Can be overridden to signal that the activity is closing */
	public boolean isExiting() {
		return false;
	}

	//==============================
	// Initialisation related
	//==============================

	@NonNull
	@Override
	public MenuInflater getMenuInflater () {
		// A new inflater is built on every call; its icon creator tints each menu icon according
		// to where the item appears.
		BaseMenuInflater inflater = new BaseMenuInflater(this);
		inflater.setIconCreator(new Function2<Drawable, Integer, Boolean>() {
			@Override
			public Drawable run(Integer iconResId, Boolean isTopMenu) {
				Drawable icon = null;
				// An id of zero or less produces no icon; positive ids go through getDrawable(int,
				// int), so either a drawable or a theme attribute is accepted.
				if (iconResId > 0) {
					// Resolve icon with tint (tint differs between main icons & overflow popup icons)
					icon = getDrawable(iconResId, isTopMenu ? R.attr.drawableTintMenuAction : R.attr.drawableTintMenuDropdown);
				}
				return icon;
			}
		});
		return inflater;
	}

	public String getActionbarTitle() {
		try {
			// Uses the activity's own manifest label when it has one (labelRes > 0); a missing
			// component or resource falls through to the app title.
			int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
			if (labelRes > 0)
				return getResources().getString(labelRes);
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			// fall back to the app title
		}
		return getString(R.string.app_title);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme preparation and the start time come first, before super.onCreate, so anything
		// created by the framework already sees the prepared theme.
		AH.prepareActivity(this, getThemesInitialiser());
		appStartMs = System.currentTimeMillis();
		D.Activate(this);

		// Analytics are enabled unless the sett_enableanalytics preference has been set to false.
		A.contextStart(this, PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("sett_enableanalytics", true), false);

		// set main thread's name
		Thread.currentThread().setName("BaseActivityThread");

		// The unchecked cast relies on the manifest application class matching the APP type
		// argument; a mismatch surfaces later as a ClassCastException.
		app = (APP) getApplication();

		// The ad manager is built before the state is restored, so its interstitial preload starts
		// as early as possible.
		initAdManager();
		initState(savedInstanceState);

		// Check whether the screen orientation has changed
		recreatedByScreenOrientationChange = state.screenOrientation != 0 && getResources().getConfiguration().orientation != state.screenOrientation;
		state.screenOrientation = getResources().getConfiguration().orientation;

		// The preference is read and then overwritten with false, so isFreshStart is true only
		// while the stored value is true or absent.
		isFreshStart = getSettings().getBoolean("fresh_start", true);
		getSettings().edit().putBoolean("fresh_start", false).apply();
		if (isFreshStart)
			A.sendBehaviorEvent("fresh starts", "", 0, 0.01f);

		// Runs while initialised is still false, so loadSettings applies the theme resource and
		// the configuration locale before super.onCreate and setContentView.
		loadSettings();

		super.onCreate(savedInstanceState);

		// Called after super.onCreate, so the activity's layout inflater is available before
		// initContentLayout inflates the layout.
		WidgetMapper.mapViewsGlobally(getLayoutInflater());

		initContentLayout();

		// Billing setup runs only when the application enables in-app purchases; onActivityResult
		// and onDestroy check the same flag.
		if (app.settInAppPurchases) {
			InAppBillingHelper.startSetup(this);
		}

		// Check if new version has just been installed
		showWhatsNew();

		// Don't show the ad when recreated by a screen orientation change
		if (!recreatedByScreenOrientationChange)
			adManager.showInstallTimeInterstitialAdIfAppropriate(this);
	}

	/**
	 * Can be overridden in subclasses to hide StatusBar
	 * @return <code>boolean</code> true if app needs full-screen
	 */
	protected boolean isFullScreen() {
		return false;
	}

	/**
	 * Sources are tried in order: the saved-instance Bundle, then the restart cache file, then a
	 * fresh instance of the AS class.
	 */
	@SuppressWarnings("unchecked")
	protected void initState(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			state = (AS) savedInstanceState.getSerializable(ACTIVITY_STATE_KEY);
		else if (stateFileCache != null) {
			Parcel parcel = Parcel.obtain();

			try {
				FileInputStream fis = new FileInputStream(stateFileCache);
				// The array is sized to the whole file and filled by a single read call.
				byte data[] = new byte[(int) fis.getChannel().size()];
				fis.read(data, 0, data.length);
				fis.close();

				// The position is reset to 0 after unmarshalling so readSerializable starts at the
				// beginning of the data.
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);

				state = (AS) parcel.readSerializable();
			} catch (IOException e) {
				// ignore
			} finally {
				parcel.recycle();
			}

			// The file and the static reference are dropped even when reading failed, so a restart
			// cache is consumed by one activity creation only; on IOException a fresh state is
			// made below.
			stateFileCache.delete();
			stateFileCache = null;
		}
		if (state == null) {
			try {
				// Needs an accessible no-argument constructor on the concrete AS class; reflection
				// failures are rethrown unchecked.
				state = (AS) _getBaseActivityGenericType(2).newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The layout must be set before the toolbar is initialised, because getMenuToolbar and
	 * getTopToolbarsContainer look up views in it; the drawer comes last.
	 */
	protected void initContentLayout() {
		setContentView(getLayoutId());

		rootLayout = (ViewGroup) findViewById(R.id.container);

		initToolbar();
		initTabLayout();

		if (hasDrawer()) {
			initDrawerFragment();
		}
	}

	protected void initTabLayout() {

	}

	/**
	 * Without rootLayout, the first child of the content frame is used as the container when it is
	 * a ViewGroup but not a ScrollView; otherwise the content frame itself is returned.
	 */
	protected ViewGroup getContainerView() {
		ViewGroup container = rootLayout;
		if (container == null) {
			container = (ViewGroup) findViewById(android.R.id.content);
			if (container != null) {
				View firstChild = container.getChildAt(0);
				if (!(firstChild instanceof ScrollView) &&
						firstChild instanceof ViewGroup) {
					container = (ViewGroup) firstChild;
				}
			}
		}
		return container;
	}

	protected void showActionbarIcon() {

	}

	@Override
	protected void onStart() {
		// Set here rather than in onCreate, so the loadSettings call in onCreate still applies the
		// theme, and every later call from onResume skips it.
		initialised = true;

		A.activityStart(this);
		super.onStart();

		// Returning within the 30-second window started by onStop cancels the pending onSessionEnd
		// call.
		_interruptSessionEndTimer();

		setupAdManager();
	}

	//==============================
	// Interstitials related
	//==============================

	protected void initAdManager() {
		// The progress dialog controller is a static field on AdHelper, so this assignment affects
		// every activity that uses it.
		AdHelper.progressDialogController = new AdHelper.ProgressDialogController() {
			@Override
			public Dialog show(@NonNull Context context, boolean isIndeterminate) {
				return DialogLoading.show(context, isIndeterminate);
			}
		};
		adManager = new AdManager(this, this);
		adManager.preloadInterstitialAdIfAppropriate();
	}

	protected void setupAdManager() {
		// Runs on every start because the banner holder view belongs to the current layout.
		adManager.setBannerAdHolder(getAdHolderView());

		adManager.updateBannerAdWithIAPCheck();

		if (!recreatedByScreenOrientationChange)
			adManager.showInterstitialAdIfPreloaded(this);
	}

	protected LinearLayout getAdHolderView() {
		return (LinearLayout) findViewById(R.id.adHolder);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Masks to the low 16 bits, for example 0x25000 becomes 0x5000; the callback lookup below
		// still uses the full, unmasked code.
		int symbRequestCode = requestCode & 0xFFFF;

		// A stored callback consumes the result and is removed, so it fires at most once and
		// billing and processActivityResult are skipped.
		synchronized (state.requestCallbacks) {
			StaticRequestCallback reqc = state.requestCallbacks.get(requestCode);
			if (reqc != null) {
				reqc.onComplete(this, resultCode, data);
				state.requestCallbacks.delete(requestCode);
				return;
			}
		}

		// Billing gets the result first when it is enabled; the framework default runs only if
		// neither billing nor processActivityResult claims it.
		if (!app.settInAppPurchases || !InAppBillingHelper.handleActivityResult(symbRequestCode, resultCode, data)) {
			if (!processActivityResult(symbRequestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public boolean processActivityResult(int symbRequestCode, int resultCode, Intent data) {
		// Claims the settings result so it does not reach the framework; settings changes are
		// picked up by loadAndApplySettings in onResume.
		return symbRequestCode==RequestCode.SETTINGS;
	}

	//==============================
	// Pausing Resuming related
	//==============================

	@Override
	protected void onResume() {
		A.activityResume();
		// By the first onResume, onStart has already set initialised, so the drawer fragment
		// decides on every resume whether it opens.
		if (initialised && _canReopenDrawerOnStart()) {
			fragDrawer.openDrawer();
		}
		super.onResume();

		adManager.onResume(); // Ads.
		// Reloading settings on every resume picks up changes made in the settings activity and
		// can trigger a restart.
		loadAndApplySettings(); // Load Settings
	}

	//==============================
	// Toolbar
	//==============================

	public void addTopToolbar(@NonNull Toolbar toolbarView) {
		// The toolbar gets the theme's actionBarSize height; useZeroIndex is true only for a
		// LinearLayout container.
		int actionBarHeight = AH.getCurrentThemeAttrDimensionPixelSize(this, R.attr.actionBarSize);
		ViewGroup toolbarsContainer = getTopToolbarsContainer();
		final boolean useZeroIndex = toolbarsContainer instanceof LinearLayout;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
		AH.addViewToParent(toolbarView, toolbarsContainer, useZeroIndex, layoutParams);
	}

	public void removeTopToolbar(@NonNull Toolbar toolbarView) {
		getTopToolbarsContainer().removeView(toolbarView);
	}

	/**
	 * A toolbar is required; getMenuToolbar creates one when the layout has none, so a null here
	 * raises an Error.
	 */
	protected void initToolbar() {
		menuToolbar = getMenuToolbar();
		if (menuToolbar == null) {
			throw new Error("invalid menuToolbar=" + menuToolbar);
		}

		String appTitle = getString(R.string.app_title);
		// The placeholder title check throws only on test devices, so release devices keep running
		// with the placeholder.
		if ("[App Title]".equals(appTitle) && D.isTestDevice(this))
			throw new RuntimeException("App title has not been set");
		menuToolbar.setTitle(getActionbarTitle());

		// In full-screen mode the toolbar is pushed down by the status bar height through its top
		// margin; the cast requires MarginLayoutParams.
		if (isFullScreen()) {
			int statusBarHeight = AH.getStatusBarHeight(this);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuToolbar.getLayoutParams();
			params.setMargins(0, statusBarHeight, 0, 0);
			menuToolbar.setLayoutParams(params);
		}

		// Captured as a final local so the click listener matches the icon chosen here: with a
		// drawer the click toggles it, otherwise it acts as Back.
		final boolean hasDrawer = hasDrawer();
		if (hasDrawer) {
			menuToolbar.setNavigationIcon(DH.getDrawableTintedMenuAction(this, R.drawable.ic_menu_black_24dp));
		} else {
			menuToolbar.setNavigationIcon(DH.getDrawableTintedMenuAction(this, R.drawable.ic_arrow_back_black_24dp));
		}
		menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasDrawer) {
					if (!fragDrawer.isDrawerOpen())
						fragDrawer.openDrawer();
					else
						fragDrawer.closeDrawer();
				} else {
					onBackPressed();
				}
			}
		});

		showActionbarIcon();

		// Fills the toolbar's own menu, which onCreateOptionsMenu also stores in menu.
		onCreateOptionsMenu(menuToolbar.getMenu());
	}

	public ViewGroup getTopToolbarsContainer() {
		// Falls back to getContainerView when the layout has no top_toolbar_container.
		ViewGroup container = (ViewGroup) findViewById(R.id.top_toolbar_container);
		if (container == null) {
			container = getContainerView();
		}
		return container;
	}

	protected Toolbar getMenuToolbar() {
		// A toolbar already in the layout is reused; otherwise one is inflated and added to the
		// top toolbar container.
		Toolbar toolbar = (Toolbar) findViewById(R.id.compatToolbar);
		if (toolbar == null) {
			toolbar = createToolbar();
			addTopToolbar(toolbar);
		}
		return toolbar;
	}

	protected Toolbar createToolbar() {
		// Inflated without a parent; addTopToolbar later supplies the layout params with full
		// width and action bar height.
		Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, null);
		if (toolbar instanceof MenuToolbar) {
			((MenuToolbar) toolbar).setIsDarkToolbar(true);
		}
		return toolbar;
	}

	public boolean canShowSingleTabTitleInActionbar() {
		return true;
	}

	protected void initDrawerFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the framework restores the fragment, so reusing it prevents a second
		// drawer fragment from being added on top.
		Fragment existingFrag = fm.findFragmentById(R.id.drawer_layout);
		D.w("existingFrag=" + existingFrag);

		// Reuse the drawer fragment if it already exists
		if (existingFrag != null) {
			// Restore
			fragDrawer = (DF) existingFrag;
		} else {
			// A null result from getNewDrawerFragment leaves fragDrawer null and adds no fragment.
			fragDrawer = getNewDrawerFragment();
			if (fragDrawer != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.drawer_layout, fragDrawer, "navigation_drawer");
				ft.commit();
			}
		}
	}

	// Default
	protected boolean hasDrawer() {
		return true;
	}

	protected int getLayoutId() {
		// The drawer flag picks the layout, so hasDrawer must return the same value throughout the
		// activity's life.
		return hasDrawer() ? R.layout.activity_basic_tab : R.layout.activity_basic;
	}

	protected boolean _canReopenDrawerOnStart() {
		return (fragDrawer != null && fragDrawer.canOpenDrawerOnAppStart());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled = false;
		// A menu item with the id actionSettings opens settings without any subclass handling it.
		if (item.getItemId() == R.id.actionSettings) {
			openSettings();
			handled = true;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	protected boolean showInterstitialOnBackPressed() {
		// Interstitials on Back are considered only when the activity was launched with
		// ACTION_MAIN; any other launch goes straight back.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			// The diagnostic event is wrapped in a Throwable catch, so a failure while gathering
			// statistics never stops the back navigation.
			try {
				InterstitialAdLoader iAL = AdHelper.getInterstitial(this, adManager.getInterstitialAdCode());
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
				A.sendAdEvent("interstitial show on back", "stats=" + AdHelper.getInterstitialAdStats(this)
						+ ", interval=" + AdHelper.getInterstitialAdReshowInterval(this)
						+ ", passed=" + AdHelper.interstitialAdReshowIntervalPassed(this)
						+ ", state=" + iAL.getState() + ", errorDesc=" + iAL._lastErrorDesc
						+ ", preloads=" + iAL.getPreloadAttempts()
						+ ", enabled=" + adManager.areInterstitialsPotentiallyEnabled() + ", install=" + adManager.canShowInstallTimeInterstitial()
						+ ", fresh=" + isFreshStart
						+ ", net=" + (ni != null ? ni.getTypeName() + "/" + ni.getDetailedState() : "?"), 0, 1f);
			} catch (Throwable e) {
				A.sendDebugEvent("BaseActivity.showInterstitialOnBackPressed() log error", "e=" + D.getExceptionInfo(e));
			}
			// Returning true means an ad is showing and super.onBackPressed is deferred to the ad
			// callbacks below.
			if (adManager.areInterstitialsPotentiallyEnabled() || adManager.canShowInstallTimeInterstitial()) {
				boolean hasShownInterstitial = adManager.showInterstitialAdIfPreloaded(new InterstitialAdLoader.InterstitialAdEventsWrapper(this) {
					@Override
					public void onInterstitialAdOpened() {
						super.onInterstitialAdOpened();
						// After 100 ms a loading dialog is posted to the UI thread, covering the
						// moment between the ad and the screen closing.
						AH.runOnNonUiThread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DialogLoading.show(BaseActivity.this, false);
									}
								});
							}
						}, 100);
					}

					// Continue the back navigation once the ad is finished
					@Override
					public void onInterstitialAdFinished(int proposedFinishFlag) {
						super.onInterstitialAdFinished(proposedFinishFlag);
						// With RESULT_OK the back navigation is delayed by 1000 ms on a background
						// thread; any other flag continues immediately.
						if (proposedFinishFlag == RESULT_OK) {
							AH.runOnNonUiThread(new Runnable() {
								@Override
								public void run() {
									propagateOnBackPressed();
								}
							}, 1000);
						} else {
							propagateOnBackPressed();
						}
					}
				});
				return hasShownInterstitial;
			}
		}
		return false;
	}

	/**
	 * Calls the framework's onBackPressed directly, skipping this class's override so the
	 * interstitial check is not run again; runs on the UI thread and reports any Throwable to
	 * analytics.
	 */
	private void propagateOnBackPressed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					BaseActivity.super.onBackPressed();
				} catch (Throwable e) {
					A.sendDebugEvent("BaseActivity.propagateOnBackPressed()", "e=" + D.getExceptionInfo(e));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!showInterstitialOnBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		A.activityPause();
		adManager.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Marks the state as recreated before storing it, so the next instance can tell it was
		// restored.
		super.onSaveInstanceState(outState);

		state.recreated = true;
		outState.putSerializable(ACTIVITY_STATE_KEY, this.state);
	}

	@Override
	protected void onStop() {
		super.onStop();
		A.activityStop(this);

		// End the session if the activity isn't started again within 30 seconds
		if (sessionEndTimer == null) {
			sessionEndTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(30000);
						onSessionEnd();
					} catch (InterruptedException e) {
						// timer cancelled
					}
					// The field is cleared only if it still points to this thread, so a newer
					// timer started meanwhile is not lost.
					if (sessionEndTimer == Thread.currentThread())
						sessionEndTimer = null;
				}
			}, "SessionEndTimerThread");
			sessionEndTimer.start();
		}
	}

	@Override
	protected void onDestroy() {
		// On destroy the timer is cancelled and onSessionEnd runs at once instead of after the
		// delay.
		A.dispatch();
		if (app.settInAppPurchases)
			InAppBillingHelper.dispose();

		menu = null;

		if (adManager != null) {
			adManager.onDestroyView();
		}

		_interruptSessionEndTimer();
		onSessionEnd();

		super.onDestroy();
	}

	/**
	 * Reports only for fresh starts, sending the interstitial count as a human-readable range.
	 */
	protected void onSessionEnd() {
		// Report the number of ads shown after a fresh start
		if (isFreshStart)
			A.sendAdEvent("fresh start activity destroy ads shown count", A.getHumanReadableRange(
					AdHelper.getInterstitialAdsShown(this)), 0, 0.01f);
	}

	protected void _interruptSessionEndTimer() {
		if (sessionEndTimer != null) {
			sessionEndTimer.interrupt();
			sessionEndTimer = null;
		}
	}

	//==============================
	// Drawer navigation related
	//==============================

	protected DF getNewDrawerFragment() {
		try {
			// Index 1 is the DF type argument; the concrete class needs an accessible no-argument
			// constructor.
			return (DF) _getBaseActivityGenericType(1).newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Return the class of the generic type for which we created this BaseActivity child
	 * @param index starts at 0 from leftmost => BaseActivity<APP, DF, AS>
	 */
	private <T> Class<T> _getBaseActivityGenericType(int index) {
		// Indexes follow the declaration BaseActivity<APP, DF, AS>, so 0 is APP, 1 is DF and 2 is
		// AS; the subclass must declare concrete type arguments.
		return (Class<T>) GenericClasses.resolveRawArguments(BaseActivity.class, this)[index];
	}

	public static class RequestCode {
		public static final int SETTINGS = 1000;
	}

	@Deprecated
	public static abstract class RequestCallback extends StaticRequestCallback {
		private static final long serialVersionUID = -4905214328192665726L;
	}

	/**
	 * Serializable so callbacks can live in the activity state and survive recreation and
	 * restarts; the empty writeObject and readObject cover only fields declared in this class.
	 */
	public static abstract class StaticRequestCallback<BA extends BaseActivity> implements Serializable {
		private static final long serialVersionUID = -3860388064123781964L;

		/**
		 * Only RESULT_OK reaches onSuccess; other result codes are dropped unless a subclass
		 * overrides onComplete.
		 */
		public void onComplete(@NonNull BA activity, int resultCode, @Nullable Intent result) {
			if (resultCode == RESULT_OK)
				onSuccess(activity, result);
		}

		public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent result) {
		}

		// callbacks carry no serialized state
		private void writeObject(ObjectOutputStream oos) throws IOException {
		}

		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		}
	}

	@Deprecated
	public void startActivityForResult(@NonNull Intent intent, @Nullable RequestCallback requestCallback) {
		D.w("###### DEPRECATED startActivityForResult() call");
		startActivityForResult(intent, (StaticRequestCallback) requestCallback);
	}

	public void startActivityForResult(@NonNull Intent intent, @Nullable StaticRequestCallback requestCallback) {
		// An id is used up even when the callback is null; in that case the result reaches
		// processActivityResult with that id.
		int requestId;
		synchronized (state.requestCallbacks) {
			requestId = nextAutoRequestId++;
			if (requestCallback != null)
				state.requestCallbacks.append(requestId, requestCallback);
		}
		startActivityForResult(intent, requestId);
	}

	public void loadSettings() {
		// The application reloads first, so the fields copied below reflect the stored
		// preferences.
		app.loadSettings();

		currentTheme = app.settTheme;
		currentLanguage = app.settLanguage;
		// The translation version is part of the restart check in loadAndApplySettings, alongside
		// theme and language.
		currentUserTranslationVersion = AH.getSettings(this).getInt("user_translation_version", 0);

		// Theme and locale are applied only before initialisation; later changes are handled by
		// restarting the activity.
		if (!initialised) {
			setTheme(app.settThemeResid);

			app.updateConfigurationLanguage();
			updateConfigurationLanguage();
		}

		// Fires on every call while isFreshStart is true, which includes onCreate and each
		// onResume of that activity.
		if (isFreshStart)
			A.sendBehaviorEvent("install", "first run");
	}

	public void updateConfigurationLanguage() {
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Both the application and this activity's resources get a locale built from the same
		// language setting.
		conf.locale = new Locale(app.settLanguage);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public void applySettings(boolean adTypeOrShowChanged) {
		// A change of ad type or ad display resets the ad manager before the banner is refreshed.
		if (adTypeOrShowChanged) {
			adManager.reset();
		}

		adManager.updateBannerAdWithIAPCheck();
	}

	/**
	 * Takes a snapshot, reloads, then compares; for example, a theme that changes from one name to
	 * another leads to a restart request, while only an ad change leads to applySettings(true).
	 */
	public void loadAndApplySettings() {
		String oldTheme = currentTheme;
		String oldLanguage = currentLanguage;
		int oldUserTranslationVersion = currentUserTranslationVersion;

		// ad related settings
		boolean oldShowAds = app.settShowAds;
		String oldAdType = app.settAdType;

		loadSettings();

		boolean adSettingsChanged = !oldAdType.equals(app.settAdType) || oldShowAds != app.settShowAds;
		if (!oldTheme.equals(currentTheme) || !oldLanguage.equals(currentLanguage)
				|| oldUserTranslationVersion != currentUserTranslationVersion) {
			// Theme or translation changed: restart the activity if permitted
			requestRestartActivityPermission(new Runnable1<Boolean>() {
				@Override
				public void run(Boolean safe) {
					if (safe) {
						AH.restartActivity(BaseActivity.this);
					} else {
						applySettings(adSettingsChanged);
					}
				}
			});
		} else {
			applySettings(adSettingsChanged);
		}
	}

	/**
	 * Saves the current state to a cache file, so it can be restored after the restart,
	 * and confirms the restart to the listener.
	 *
	 * @param onConfirmListener receives true if the activity can be restarted
	 */
	public void requestRestartActivityPermission(Runnable1<Boolean> onConfirmListener) {
		// The state is marked as recreated, serialized into a Parcel and written to the cache
		// file; an IOException is rethrown unchecked. The listener then always receives true.
		Parcel out = Parcel.obtain();
		try {
			state.recreated = true;
			out.writeSerializable(state);

			// A fixed file name in the cache directory, so each call overwrites the previous file.
			stateFileCache = new File(getCacheDir(), "STATE_FILE.tmp");
			FileOutputStream fos = new FileOutputStream(stateFileCache);
			fos.write(out.marshall());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			out.recycle();
		}

		onConfirmListener.run(true);
	}

	public void openSettings() {
		// Uses the plain request code, so the result takes the processActivityResult path rather
		// than a stored callback.
		startActivityForResult(new Intent(this, getPreferenceClass()), RequestCode.SETTINGS);
	}


	protected SharedPreferences _prefs = null;

	public SharedPreferences getSettings() {
		// Created once per activity and then reused.
		if (_prefs == null)
			_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return _prefs;
	}

	//---------------------------------------
	// Drawables
	//---------------------------------------


	/**
	 * Get drawable and apply tint
	 *
	 * @param name         drawable name, suffixed with "_on" or "_off"
	 * @param tintAttrResId pass 0 for no tint
	 */
	@Deprecated
	public Drawable getDrawableToggled(String name, boolean toggle, int tintAttrResId) {
		// The suffix is chosen from the flag, so "ic_star" with toggle true loads "ic_star_on".
		return _getDrawable(0, name + (toggle ? "_on" : "_off"), tintAttrResId);
	}

	/**
	 * Get drawable and apply tint
	 *
	 * @param drawableName   name of the drawable resource
	 * @param tintAttrResId color attr. Use 0 to disable tinting and use original drawable
	 */
	@Deprecated
	public Drawable getDrawable(String drawableName, int tintAttrResId) {
		return _getDrawable(0, drawableName, tintAttrResId);
	}

	public Drawable getDrawable(int drawableResIdOn, int drawableResIdOff, boolean toggle, int tintAttrResId) {
		return _getDrawable(toggle ? drawableResIdOn : drawableResIdOff, null, tintAttrResId);
	}

	/**
	 * Get drawable and apply tint
	 *
	 * @param drawableResId can be direct drawable or attr (redirect to drawable)
	 * @param tintAttrResId color attr. Use 0 to disable tinting and use original drawable
	 */
	public Drawable getDrawable(int drawableResId, int tintAttrResId) {
		return _getDrawable(drawableResId, null, tintAttrResId);
	}

	public Drawable getDrawableTinted(int drawableResId) {
		return _getDrawable(drawableResId, null, R.attr.drawableTint);
	}

	public Drawable getDrawableTintedMenuAction(int drawableResId) {
		return _getDrawable(drawableResId, null, R.attr.drawableTintMenuAction);
	}

	public Drawable getDrawableTintedMenuDropdown(int drawableResId) {
		return _getDrawable(drawableResId, null, R.attr.drawableTintMenuDropdown);
	}


	/**
	 * With no name, the id is resolved through theme attributes and its entry name is used; a name
	 * marked tintable by DH is loaded and tinted with the color from tintAttrResId, otherwise it
	 * is loaded untinted by id or through _loadDrawableFallback.
	 */
	protected Drawable _getDrawable(int resId, String drawableName, int tintAttrResId) {
		Drawable drawable;

		int drawableResId = 0;
		if (drawableName == null) {
			drawableResId = resolveDrawableResId(resId);
			// An attribute that resolves to nothing yields 0 here and the method returns null.
			if (drawableResId <= 0)
				return null;
			drawableName = getResources().getResourceEntryName(drawableResId);
		}

		// get from res
		if (DH.isDrawableNameTintable(drawableName)) {
			Drawable originalDrawable = (drawableResId > 0) ? getResourceDrawable(drawableResId) : getResourceDrawable(drawableName);
			if (originalDrawable == null)
				A.sendDebugEvent("ContentBaseActivity._getDrawable() null drawable", "trace=" + D.getTrace(0, "com.solvelin.appsupport.") + ", drawableResId=0x" + Integer.toHexString(drawableResId) + ", drawableName=" + drawableName);
			// A tint attribute of 0 gives color 0, which is passed to DH.tintDrawable as is.
			int tintColor = _resolveAttrColor(this, tintAttrResId);
			drawable = DH.tintDrawable(originalDrawable, tintColor);
		} else {
			drawable = (resId > 0) ? getResourceDrawable(resolveDrawableResId(resId))
					: _loadDrawableFallback(drawableName, tintAttrResId);
		}

		return drawable;
	}

	/**
	 * Follows attribute references until a drawable id is reached; for example, an attr pointing
	 * at a drawable returns that drawable's id on the second pass. An attr resolving to nothing
	 * ends the loop with 0; any other resource type throws. resId must be non-zero, because its
	 * type name is read before the loop condition runs.
	 */
	public int resolveDrawableResId(int resId) {
		int drawableResId = 0;
		do {
			String attrTypeName = getResources().getResourceTypeName(resId);
			if ("drawable".equals(attrTypeName)) {
				drawableResId = resId;
				break;
			} else if ("attr".equals(attrTypeName)) {
				TypedArray a = getTheme().obtainStyledAttributes(new int[]{resId});
				resId = a.getResourceId(0, 0);
				a.recycle();
			} else {
				throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
			}
		} while (resId != 0);
		return drawableResId;
	}

	protected Drawable _loadDrawableFallback(String drawableName, int tintAttrResId) {
		// The base version loads by name and ignores the tint; subclasses can override it.
		return getResourceDrawable(drawableName);
	}

	public Drawable getResourceDrawable(String name) {
		Drawable dr = null;
		if (name != null) {
			int resIconID;
			try {
				// getIdentifier returns 0 for an unknown name, and getResourceDrawable(0) then
				// returns null instead of throwing; a null name throws.
				resIconID = getResources().getIdentifier(name, "drawable", getPackageName());
			} catch (Throwable t) {
				throw new RuntimeException("Drawable not found: " + name, t);
			}
			dr = getResourceDrawable(resIconID);
		} else
			throw new RuntimeException("invalid drawableName=" + name);
		return dr;
	}

	public Drawable getResourceDrawable(int drawableResId) {
		Drawable dr = null;
		// A non-positive id returns null; on Lollipop and later the overload with a null theme is
		// used.
		if (drawableResId > 0)
			dr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getResources().getDrawable(drawableResId, null)
					: getResources().getDrawable(drawableResId);
		return dr;
	}

	//---------------------------------------
	// Others
	//---------------------------------------

	@AnyThread
	public void dialogInfo(@StringRes int title, @StringRes int msg) {
		dialogInfo(getString(title), getString(msg));
	}

	@AnyThread
	public void dialogInfo(@NonNull CharSequence title, @NonNull CharSequence msg) {
		// The title and message are passed in swapped order to the helper whose name says its
		// parameters are inverted, with the localized Ok text as the button.
		DialogInfo.showWithInvertedParams(this, title, msg, getString(R.string.Ok));
	}

	@AnyThread
	public void toast(@StringRes int message) {
		toast(message, false);
	}

	@AnyThread
	public void toast(@NonNull CharSequence message) {
		toast(message, false);
	}

	@AnyThread
	public void toastNow(@StringRes int message) {
		toast(message, true);
	}

	@AnyThread
	public void toastNow(@NonNull CharSequence message) {
		toast(message, true);
	}

	@AnyThread
	public void toast(@StringRes int message, boolean instant) {
		toast(getString(message), instant);
	}

	@AnyThread
	public void toast(@NonNull final CharSequence message, final boolean instant) {
		// Posted to the UI thread so it can be called from any thread; an instant toast reuses the
		// last toast's view by replacing its text, otherwise a new long toast is made and
		// remembered.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast t;
				if (instant && lastToastRef != null && (t = lastToastRef.get()) != null) {
					t.setText(message);
				} else {
					// Uses the application context, so the toast does not hold a reference to this
					// activity.
					t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
					lastToastRef = new SoftReference<>(t);
				}
				t.show();
			}
		});
	}

	public void cancelLastToast() {
		Toast t = getLastToast();
		if (t != null)
			t.cancel();
	}

	/**
	 * Warning: toast may disappear / no longer be valid so caller should be prepared for that
	 * @return toast stored in soft-reference or null if already collected
	 */
	@AnyThread
	@Nullable
	public Toast getLastToast() {
		return lastToastRef != null ? lastToastRef.get() : null;
	}

	/**
	 * Convert dp to pixels
	 * @param dp value in dp
	 * @return value in pixels
	 * Usage e.g.
	 * layoutParams.setPadding(activity.px(16), activity.px(16), activity.px(16), activity.px(16));
	 */
	@AnyThread
	public int px(float dp) {
		// Rounds to the nearest pixel; at density 2.0, 16 dp gives 32 px and 0.3 dp gives 1 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Convert pixels to dp
	 * @param px value in pixels
	 * @return dp corresponding to this pixel count
	 */
	@AnyThread
	public float dpFromPx(int px) {
		// Float division, so at density 1.5, 100 px gives about 66.67 dp without rounding.
		return px / getResources().getDisplayMetrics().density;
	}

	//--------------------------------------------------
	// Startup & App related
	//--------------------------------------------------

	protected void showWhatsNew() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			// Shows the dialog when the stored version is lower than the installed versionCode;
			// any failure is passed to handleProcessError.
			if (app.settWhatsNewOn < pInfo.versionCode) {
				DialogWhatsNew.show(this, getWhatsNewInfo());
			}
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

	protected Runnable1<LinearLayout> getWhatsNewInfo() {
		return new Runnable1<LinearLayout>() {
			@Override
			public void run(LinearLayout dlgView) {
				ArrayList<String> infoList = new ArrayList<String>();

				// Subclasses can override setWhatsNewBasicInfo to add lines; each string becomes
				// its own TextView.
				setWhatsNewBasicInfo(infoList);

				// Show list:
				for (int i = 0; i < infoList.size(); i++) {
					String s = infoList.get(i);

					TextView txt = new TextView(BaseActivity.this);
					txt.setText(s);

					// A top padding of 4 dp separates the lines.
					txt.setPadding(0, AH.px(BaseActivity.this, 4), 0, 0);
					dlgView.addView(txt);
				}
			}
		};
	}

	protected void setWhatsNewBasicInfo(ArrayList<String> infoList) {
		PackageInfo pInfo = null;
		try {
			// If the package lookup fails, only the app title is listed.
			pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			infoList.add(getString(R.string.app_title) + " " + getString(R.string.has_been_updated_to_version) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			infoList.add(getString(R.string.app_title));
		}
	}

	@Override
	public boolean onInterstitialAdBeforeOpened() {
		// Returns true unconditionally; subclasses can override it.
		return true;
	}

	@Override
	public void onInterstitialAdOpened() {
		// The first-ad event is sent only when AH.setOneTimeSetting returns true for the
		// first_ad_opened key.
		if (AH.setOneTimeSetting(this, "first_ad_opened"))
			A.sendAdEvent("first ad opened", "opened, fresh=" + isFreshStart, 0, 1f);
	}

	@Override
	public void onInterstitialAdLeftApplication() {
		A.sendAdEvent("interstitial left app", "fresh=" + isFreshStart
				+ ", stats=" + AdHelper.getInterstitialAdStats(this), 0, 1);
	}

	@Override
	public void onInterstitialAdFinished(int proposedFinishFlag) {

	}

	@Override
	public void onAdShown() {

	}


	/**
	 * Runtime permissions helper
	 * Requests are serialized: the next one is only fired once the previous has returned
	 */

	static int _onAcceptedPermissionNewId = 1;

	public static interface OnPermissionsGrantedListener {
		void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults);
	}

	public static class permission {
		/**
		 * From Jelly Bean on, the read permission is requested alongside the write permission;
		 * older versions request write only.
		 */
		public static final String[] READ_WRITE_EXTERNAL_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE} :
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	protected class PermissionsRequest {
		String[] permissions;
		OnPermissionsGrantedListener onPermissionsGrantedListener;

		public PermissionsRequest(String[] permissions, OnPermissionsGrantedListener onPermissionsGrantedListener) {
			this.permissions = permissions;
			this.onPermissionsGrantedListener = onPermissionsGrantedListener;
		}
	}
	/**
	 * Keyed by ids from _onAcceptedPermissionNewId; each key is also the request code passed to
	 * requestPermissions, which is how onRequestPermissionsResult finds the entry.
	 */
	protected SparseArray<PermissionsRequest> _pendingPermissionRequests = new SparseArray<>();
	/**
	 * True while a system permission dialog is in progress; it blocks new dialogs and makes finish
	 * throw.
	 */
	protected boolean _waitingForUserPermission = false;

	public void runWithPermission(String permission, OnPermissionsGrantedListener onAcceptedPermissionsListener) {
		runWithPermissions(new String[]{permission}, onAcceptedPermissionsListener);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void runWithPermissions(@NonNull String[] permissions, @NonNull OnPermissionsGrantedListener onPermissionsGrantedListener) {
		// Below Android M, or when every permission is already granted, the listener runs at once
		// with true and null results.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasPermissions = _hasAllPermissions(permissions);
			if (!hasPermissions) {
				// The counter is static, so ids keep increasing across activity instances.
				int id = _onAcceptedPermissionNewId++;
				_pendingPermissionRequests.put(id, new PermissionsRequest(permissions, onPermissionsGrantedListener));

				// A request made while another dialog is open stays queued and is started by
				// _requestNextUserPermissions when that result arrives.
				if (!_waitingForUserPermission) {
					_requestNextUserPermissions();
				} else
					D.w("waiting for another user permission, request will wait");

				return;
			}
		}
		// will launch here if 1) API < 23 2) permissions already granted
		onPermissionsGrantedListener.onPermissionsGranted(true, null);
	}

	protected boolean _hasAllPermissions(String[] permissions) {
		boolean hasPermissions = true;
		// Checks every entry without stopping early; an empty array counts as fully granted.
		for (String perm : permissions) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				hasPermissions = false;
			}
		}
		return hasPermissions;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void _requestNextUserPermissions() {
		if (_pendingPermissionRequests.size() > 0) {
			// SparseArray keeps keys in ascending order, so index 0 is the lowest id, which is the
			// oldest queued request.
			int id = _pendingPermissionRequests.keyAt(0);
			PermissionsRequest permissionRequest = _pendingPermissionRequests.get(id);
			boolean hasPermissions = _hasAllPermissions(permissionRequest.permissions);
			if (!hasPermissions) {
				_waitingForUserPermission = true;
				requestPermissions(permissionRequest.permissions, id);
			} else {
				// permissions were granted meanwhile; go on to the next request
				_pendingPermissionRequests.remove(id);
				permissionRequest.onPermissionsGrantedListener.onPermissionsGranted(true, null);
				// Recursion continues until a request needs the user or the queue is empty.
				_requestNextUserPermissions();
			}
		}
	}

	@Override
	public void finish() {
		// Finishing is blocked with an Error while a permission dialog is pending.
		if (_waitingForUserPermission) {
			throw new Error("invalid state: you can not end activity while waiting for user permission");
		}
		super.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Finds the pending entry whose id equals the request code, removes it before calling its
		// listener, then starts the next queued request; an empty grantResults array leaves
		// grantedAll true.
		boolean foundPermissionRequested = false;
		D.w("requestCode=" + requestCode);
		int arraySize = _pendingPermissionRequests.size();
		for (int i = 0; i < arraySize; i++) {
			int id = _pendingPermissionRequests.keyAt(i);
			if (requestCode == id) {
				foundPermissionRequested = true;
				_waitingForUserPermission = false;
				boolean grantedAll = true;
				for (int res : grantResults) {
					if (res != PackageManager.PERMISSION_GRANTED)
						grantedAll = false;
				}
				PermissionsRequest permissionRequest = _pendingPermissionRequests.get(id);
				_pendingPermissionRequests.remove(id);
				permissionRequest.onPermissionsGrantedListener.onPermissionsGranted(grantedAll, grantResults);
				_requestNextUserPermissions();
				break;
			}
		}

		if (!foundPermissionRequested) {
			D.w("User permission was requested but not found! requestCode=" + requestCode);
		}
	}

	/** Returns the toolbar's context, e.g. for styling popups */
	public Context getActionbarContext() {
		// menuToolbar is set in initToolbar, so this must not be called before onCreate has run.
		return menuToolbar.getContext();
	}

	public void onDrawerItemSelected(int id) {
		// Drawer items reuse the menu ids, so settings, more apps and feedback behave the same
		// from the drawer.
		if (id == R.id.actionSettings) {
			openSettings();
		} else if (id == R.id.more_apps) {
			openMoreApps();
		} else if (id == R.id.rating_stars_container) {
			DialogFeedbackFragment.show(this);
		}
	}

	public boolean isInitialised() {
		return initialised;
	}

	public void openMoreApps() {
		try {
			// Any failure is shown to the user as an instant toast of its message.
			AH.launchDeveloperMarketUrl(this, getString(R.string.market_developers_name_escaped));
		} catch (Throwable e) {
			toast(e.getMessage(), true);
		}
	}

	@Override
	public Resources getResources() {
		if (resources == null) {
			// Built from the framework's assets and resources; every call from then on returns
			// this same instance, including calls made during onCreate.
			resources = new BaseResources(super.getAssets(), super.getResources(), getApplicationContext());
		}

		return resources;
	}

	/**
	 * Prints the error and toasts its message (or class name if there is no message)
	 * Can be overridden in subclasses to take other actions when an error happened
	 */
	public void handleProcessError(Throwable e) {
		e.printStackTrace();
		String message = e.getMessage();
		// An empty message, a null one or the text "null" is replaced by the class name, so a
		// NullPointerException without a message shows "Error: NullPointerException".
		if (message == null || message.length() == 0 || message.equals("null"))
			message = e.getClass().getSimpleName();
		toast("Error: " + message);
	}
}
