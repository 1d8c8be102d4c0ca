/*
 * Shows image search results in a scrolling grid, from the device's media store, the filesystem or
 * remote search providers, and lets the user select, share, delete or set thumbnails as the
 * wallpaper. A search runs _startSearch, then _initializeSearchProvider (which clears the list and
 * replaces the provider), then _loadNextSearchPageIfNecessary, which appends PENDING items to
 * state.galleryList. _loadNextResultImagesIfNecessary then picks the pending items nearest the
 * visible area and starts _loadItemThumbAsync on a two-thread pool; each finished thumb task
 * starts the next round of thumb and page loads. state.galleryList backs the adapter and survives
 * recreation. The imagesLoading counter caps loads in flight, and the identity of mSearchProvider
 * lets late results from a replaced provider be dropped.
 */
package com.zalvotec.ImageSearchActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch.Result;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch.MediaQueryResult;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter.Item;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The host activity, of type T, supplies the intent extras, menu, toasts and permission requests
 * used throughout. The fragment registers with MemoryTrimmer in onCreate so that trimMemory can
 * release far-off thumbs.
 */
public class BasicSearchFragment<APP extends BaseApplication, T extends BasicSearchActivity<APP, ?, ?, ?>> extends BaseContentFragment<APP, T> implements MemoryTrimmer.MemoryTrimmable {

	/**
	 * Bundle key under which the whole State object is serialized in onSaveInstanceState and read
	 * back in onCreate.
	 */
	final protected static String KEY_FRAGMENT_STATE = "fragment.state";
	/**
	 * Upper bound on imagesLoading; the thumb selection loop stops starting new loads once this
	 * many are in flight.
	 */
	final protected static int MAX_CONCURRENT_LOADING_IMAGES = 10;
	/**
	 * Number of positions before the first and after the last visible item that are scanned for
	 * preloading; trimMemory also uses it for its eviction distances.
	 */
	final protected static int MAX_PRELOAD_RANGE = 60;

	/**
	 * Fraction of the shorter screen side used as the ideal thumb width; a 1080-pixel shorter side
	 * gives 324 px.
	 */
	protected static float THUMB_IDEAL_WIDTH_RATIO = .3f;

	/**
	 * A fetched thumb is scaled down only when both of its sides exceed the thumb size by more
	 * than this factor.
	 */
	protected static float THUMB_BITMAP_RESIZE_RATIO = 1.5f;

	/**
	 * Deletes the contents of a folder
	 * 
	 * @param dirPath
	 */
	public static void _emptyDir(String dirPath) {
		// A null or empty path returns at once without touching the filesystem.
		if (dirPath == null || dirPath.length() == 0)
			return;
		File dir = new File(dirPath);
		// listFiles returns null if the folder cannot be read
		File[] files = dir.listFiles();
		if (dir.isDirectory() && files != null) {
			// Deletes only the files directly inside the folder.
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Fragment state
	 */
	static protected class State implements Serializable {
		/**
		 * Fixed serialVersionUID so that saved bundles deserialize against this class.
		 */
		private static final long serialVersionUID = -355699155712274362L;
		/**
		 * Filled only just before saving and set to null after restore; it carries the provider's
		 * parameters across recreation.
		 */
		public TreeMap<String, String> searchParams;
		// state Items
		public ArrayList<SearchGalleryAdapter.Item> galleryList = new ArrayList<SearchGalleryAdapter.Item>();
		public String activeProviderName = null; // user selected provider
		// or the image selector
		public String userSelectedProviderName = null; // store the provider
		// the user selected on
		// a previous interaction
		public boolean searchViewOpen = false; // have the search field been
		// opened by the user
	}

	/**
	 * Holds everything that must survive recreation; it is assigned only in onCreate, either
	 * restored or new.
	 */
	protected State state;
	// UI Items
	protected GalleryView mGallery;
	/**
	 * Wraps state.galleryList directly, so changes to the list appear once notifyDataSetChanged is
	 * called.
	 */
	protected SearchGalleryAdapter mGalleryAdapter;
	protected SearchView mSearchView;
	/**
	 * Non-null only while the selection action bar is shown; while it is set, a tap toggles
	 * selection instead of opening the item.
	 */
	protected ActionMode mSelectionActionMode;
	/**
	 * Both are -1 until the first scroll callback. With those values the preload window is items 0
	 * to 59, because first = max(-61, 0) and last = min(59, size - 1).
	 */
	protected int mGalleryFirstVisibleItem, mGalleryLastVisibleItem;

	protected ShareActionProvider mShareActionProvider = null;

	// Background activities / threads
	protected AbstractPagedImageSearch mSearchProvider;
	/**
	 * Pool that runs thumb tasks. It is shut down on a new search or when the view is destroyed,
	 * and _executeThumbTask creates it again when needed.
	 */
	protected ThreadPoolExecutor thumbThreadExecutor;

	// search provider name to be used when the user selects search
	protected String mDefaultSearchProviderName = FlickrPagedSearch.NAME;

	// search provider name when the search is not displayed and is only an
	// image selector
	protected String mImplicitSearchProviderName = MediaQueryPagedImageSearch.NAME;

	// status
	protected int imagesLoading;

	/**
	 * Marks the visible range as unknown and starts with no thumbs loading.
	 */
	public BasicSearchFragment() {
		mGalleryFirstVisibleItem = mGalleryLastVisibleItem = -1;
		imagesLoading = 0;
	}

	@Override
	public int getFragmentLayoutId() {
		return R.layout.search_frag_body;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		MemoryTrimmer.addTrimmable(this);

		// Restore path: the provider is rebuilt from the saved parameters and told, through
		// setSkipResults, how many results the list already holds.
		if (savedState != null && savedState.getSerializable(KEY_FRAGMENT_STATE) != null) {
			state = (State) savedState.getSerializable(KEY_FRAGMENT_STATE);

			// restore previous search provider
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, state.searchParams);
			mSearchProvider.setSkipResults(state.galleryList.size());

			// Parameters are dropped once used; onSaveInstanceState fills them again before the
			// next save.
			state.searchParams = null;

			// check if items are already cached and loaded
			for (SearchGalleryAdapter.Item item : state.galleryList) {
				// load item from cache
				if (item.result.hasCachedThumbFile()) {
					// Thumbs with a cached file are loaded synchronously here. Items that were
					// loading, or marked LOADED with no bitmap, go back to PENDING so the thumb
					// loop picks them up again.
					Bitmap bmp = SearchHelper.loadItemCachedThumbCache(item);
					_setItemBitmap(item, bmp);
				} else if (item.status == ThumbGalleryAdapter.Item.Status.LOADING || (item.status == ThumbGalleryAdapter.Item.Status.LOADED && item.getBitmap() == null)) {
					item.status = ThumbGalleryAdapter.Item.Status.PENDING;
				}
			}
			// Thumb tasks started here may run before the gallery exists; they wait in
			// doInBackground until the adapter has a thumb size.
			_loadNextResultImagesIfNecessary();
			SearchHelper.setupItemsTransientFields(activity, state.galleryList);

		} else {
			// Fresh start: the search field is open only for a search action. The provider is the
			// default one (possibly overridden by the EXTRA_SEARCH_PROVIDER extra) when the field
			// is open, and the implicit one when it is closed. In both cases the query is empty.
			state = new State();
			state.searchViewOpen = activity.isSearchAction();
			// check if a different default search provider is specified
			String searchProviderRequested = activity.getIntent().getStringExtra(BasicSearchActivity.EXTRA_SEARCH_PROVIDER);
			if (searchProviderRequested != null)
				mDefaultSearchProviderName = searchProviderRequested;

			state.activeProviderName = state.searchViewOpen ? mDefaultSearchProviderName : mImplicitSearchProviderName;
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, "");
		}

		// init main directories before finishing UI load
		SearchHelper.initDownloadsAndCacheDirectories(activity);
	}

	@Override
	protected void inflateMenu() {
		// Restores the provider the user picked earlier, but only in search-action mode. Each
		// provider submenu item is routed to _searchProviderSelectedMenuItemChange.
		activity.getMenuInflater().inflate(R.menu.search, menu);
		_updateGallerySelectionActionMode();

		_initSearchView();

		if (activity != null && activity.isSearchAction() && state.userSelectedProviderName != null)
			setActiveSearchProvider(state.userSelectedProviderName, true);

		// attach onClick listener for subItems
		SubMenu providersSubMenu = menu.findItem(R.id.search_providers_list).getSubMenu();
		for (int i = 0; i < providersSubMenu.size(); i++)
			providersSubMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					_searchProviderSelectedMenuItemChange(item);
					// Returning false leaves the click open to the menu's normal handling after
					// the provider is switched.
					return false;
				}
			});
	}

	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		// The gallery is set up on each new view, while the adapter and its list are kept from the
		// previous view.
		_initGallery();
	}

	@Override
	public void onStart() {
		super.onStart();
		refresh(false);
	}

	/**
	 * Local providers need the storage permission first, and they search again only when forced or
	 * when _galleryMayBeOutdated reports a change. Remote providers only run the autosearch query
	 * passed in the intent.
	 */
	public void refresh(boolean force) {
		if (mSearchProvider instanceof MediaQueryPagedImageSearch || mSearchProvider instanceof FilesystemPagedImageSearch) {
			activity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
				@Override public void onPermissionsGranted(boolean can, int[] grantResults) {
					if (!can)
						return;
					final boolean galleryMayBeOutdated = _galleryMayBeOutdated();
					if (force || galleryMayBeOutdated)
						_startSearch(null, false);
				}
			});
		} else {
			final boolean autosearch = activity.getIntent().getBooleanExtra(BasicSearchActivity.EXTRA_AUTOSEARCH, false);
			final String query = activity.getIntent().getStringExtra(BasicSearchActivity.EXTRA_QUERY);

			if (autosearch) {
				mSearchView.setQuery(query, false);
				_startSearch(query, false);
				// Posted to the view's queue, so the keyboard is hidden after the pending UI work,
				// not during the query update.
				mSearchView.post(new Runnable() {
					public void run() {
						hideKeyboard();
					}
				});
			}
		}
	}

	@Override
	protected void onInitFinished() {
		super.onInitFinished();

		// In image-selector mode the local gallery fills at once, without waiting for a search.
		if (!activity.isSearchAction())
			_loadNextSearchPageIfNecessary();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
	}
	protected void hideKeyboard() {
		if (mSearchView != null)
			mSearchView.clearFocus();
	}
	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Provider parameters are copied into state just before serialization, because only State
		// is written to the bundle.
		state.searchParams = mSearchProvider.getParams();
		outState.putSerializable(KEY_FRAGMENT_STATE, state);

		super.onSaveInstanceState(outState);
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The action mode belongs to the old view, so its reference is dropped.
		mSelectionActionMode = null;
		// the thumb threads end with the view; a later thumb task makes a new pool
		if (thumbThreadExecutor != null)
			thumbThreadExecutor.shutdownNow();
	}

	/**
	 * Receiver for the clicks on the provider items inside the options menu
	 */
	protected void _searchProviderSelectedMenuItemChange(MenuItem item) {
		// The menu choice is stored as the user's provider, then the search runs again with the
		// current text.
		setActiveSearchProvider(_getSelectedSearchProviderName(item.getItemId()), true);
		_startSearch(mSearchView.getQuery().toString(), false);
	}

	public void onImageOpen(File file, Item item, int pos) {
		activity.onImageOpen(file, item, pos);
	}

	protected void _initGallery() {
		// The gallery is looked up through the activity, not through the fragment's own view.
		mGallery = (GalleryView) findViewById(R.id.gallery);

		// create the adapter only once, to avoid copying data on screen rotate
		if (mGalleryAdapter == null) {
			// Created once, so a rotation reuses the list and its bitmaps instead of copying them.
			mGalleryAdapter = new SearchGalleryAdapter(activity, state.galleryList);
		}
		mGalleryAdapter.setItemOverlayResource(R.drawable.gallery_selection_overlay);
		mGalleryAdapter.setShowItemTitle(activity.getIntent().getBooleanExtra(BasicSearchActivity.EXTRA_THUMB_INFO, true));
		// The padding extra is given in dp and converted to pixels; it defaults to 0.
		mGalleryAdapter.setThumbPadding(AH.px(activity, activity.getIntent().getFloatExtra(BasicSearchActivity.EXTRA_THUMB_PADDING, 0)));
		mGallery.setAdapter(mGalleryAdapter);

		// update thumb size when the gallery is resized
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				_updateGalleryThumbSize(w);
			}
		});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, final int pos, long id) {
				D.w("mSelectionActionMode=" + mSelectionActionMode);
				// While selecting, a tap toggles the item. Otherwise the item is resolved to a
				// local file, downloaded first if remote, and passed to the activity.
				if (mSelectionActionMode != null)
					_toggleGalleryItemSelection(pos);
				else {
					final Item item = mGalleryAdapter.getItem(pos);
					_openItem(item, null, new Runnable1<File>() {
						public void run(File file) {
							onImageOpen(file, item, pos);
						}
					});
				}
			}
		});
		// update thumb size evreytime the gallery is resized
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener() {
			public void onSizeChanged(int w, int h, int oldW, int oldH) {
				_updateGalleryThumbSize(w);
			}
		});
		// A long press starts or extends the selection, then sends a synthetic ACTION_CANCEL so
		// the gallery ends the touch that is in progress.
		mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				_toggleGalleryItemSelection(position);

				// cancel the current touch on the gallery
				MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				mGallery.onTouchEvent(me);
				me.recycle();
				return true;
			}
		});

		// scroll should load more data
		mGallery.setOnScrollListener(new AbsListView.OnScrollListener() {

			// load more content if possible
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each scroll-state change checks whether the list is near its end and needs
				// another page.
				_loadNextSearchPageIfNecessary();
			}

			// save first/last visible items
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, first = 12 with 9 visible items gives last = 20.
				mGalleryFirstVisibleItem = firstVisibleItem;
				mGalleryLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				_loadNextResultImagesIfNecessary();
			}
		});

		// -1 makes _updateGalleryThumbSize use the device width until the gallery reports its real
		// size.
		_updateGalleryThumbSize(-1);
	}

	protected void _toggleGalleryItemSelection(int pos) {
		// Flips the selection of one position, then updates the action bar to match the new count.
		mGalleryAdapter.setSelected(pos, !mGalleryAdapter.isSelected(pos));
		_updateGallerySelectionActionMode();
	}

	/**
	 * Starts the action mode on the first selected item, refreshes the share intent and the "n
	 * selected" title on each change, and finishes the mode when the count drops to 0.
	 */
	protected void _updateGallerySelectionActionMode() {
		if (mGallery != null) {
			final boolean hasSelection = mGalleryAdapter.getSelectedItemsCount() >= 1;
			if (hasSelection && mSelectionActionMode == null)
				mSelectionActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new SelectionActionMode());

			if (hasSelection) {
				_setDefaultShareIntent();

				String t = AH.string(activity, R.string.n_selected, mGalleryAdapter.getSelectedItemsCount());
				mSelectionActionMode.setTitle(t);
			} else if (!hasSelection && mSelectionActionMode != null)
				mSelectionActionMode.finish();
		}
	}

	/**
	 * The share intent is built on a new thread and applied on the UI thread. mShareActionProvider
	 * is created in SelectionActionMode.onCreateActionMode.
	 */
	protected void _setDefaultShareIntent() {
		new Thread(new Runnable() {
			public void run() {
				final Intent intent = SearchHelper.getItemsShareIntent(activity, mGalleryAdapter.getSelectedItems());
				_runOnUiThreadSafe(new Runnable() {
					public void run() {
						mShareActionProvider.setShareIntent(intent);
					}
				});
			}
		}).start();
	}

	protected void _setWallpaper(Item item) {
		// The wallpaper source is requested as a square of the longer device side; 1080x1920
		// becomes 1920x1920.
		Size ds = AH.getDeviceSize(activity);
		ds.width = ds.height = Math.max(ds.width, ds.height);
		_openItem(item, ds, new Runnable1<File>() {
			public void run(File file) {
				WallpaperManager wm = WallpaperManager.getInstance(activity);
				try {
					WallpaperHelper.WallpaperSizeInfo wsi = WallpaperHelper.getWallpaperIdealSize(getContext());
					// The bitmap is decoded no larger than twice the ideal wallpaper size reported
					// by WallpaperHelper.
					final Size maxSize =  new Size(wsi.idealWidthMax * 2, wsi.idealHeight * 2);
					wm.setBitmap(SearchHelper.loadLocalImageMemorySafe(file.getAbsolutePath(), maxSize));
					AH.minimizeToDesktop(activity);

				} catch (FileNotFoundException e) {
					activity.toast("Image not found: " + file.getAbsolutePath());

				} catch (Throwable e) {
					activity.toast("There was an error setting the wallpaper: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens the item if local. If it's remote, downloads it and opens the file.
	 * 
	 * @param item
	 *            The item to open
	 * @param idealSize
	 *            if the size is not null, just get the thumb at the requested
	 *            size
	 * @param action
	 *            the action to perform after opening the file.
	 */
	protected void _openItem(Item item, final Size idealSize, final Runnable1<File> action) {
		// Wraps one item in a list; the action runs only if at least one file came back.
		_openItems(Arrays.asList(item), idealSize, new Runnable1<List<File>>() {
			public void run(List<File> files) {
				if (files.size() >= 1)
					action.run(files.get(0));
			}
		});
	}

	/**
	 * Opens the items if local. If they're remote, downloads them and opens the files.
	 * 
	 * @param items
	 *            The items to open
	 * @param idealSize
	 *            if the size is not null, just get the thumb at the requested
	 *            size
	 * @param action
	 *            the action to perform after opening the files.
	 */
	protected void _openItems(final List<Item> items, final Size idealSize, final Runnable1<List<File>> action) {
		// Null or empty input does nothing. Whether the items are local is judged only from the
		// first item. Local files are resolved synchronously, and items whose file lookup throws
		// IOException are left out of the list.
		if (items == null || items.size() == 0)
			return;
		if (items.get(0).result.isLocal()) {
			List<File> files = new ArrayList<File>(items.size());
			for (Item item : items) {
				try {
					files.add(item.result.getImageFile(activity));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			action.run(files);
		} else {
			// Remote items are downloaded in the background behind a progress dialog with a Cancel
			// button.
			final AsyncTask<Void, Void, List<File>> task = new AsyncTask<Void, Void, List<File>>() {
				ProgressDialog dialog;
				// Lets the Cancel button's listener cancel this AsyncTask.
				AsyncTask<Void, Void, List<File>> task = this;
				boolean canceled = false;
				// Synchronized because the pool threads add to both lists at the same time.
				// downloadedFiles holds files in order of completion, not in the order of items.
				List<Item> failedItems = Collections.synchronizedList(new ArrayList<Item>());
				List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<File>(items.size()));

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(activity);
					_updateDialogMessage();
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							canceled = true;
							task.cancel(true);
							dialogInterface.dismiss();
						}
					});
					dialog.show();
				}

				protected List<File> doInBackground(Void... params) {
					// set thread name
					Thread.currentThread().setName("BasicSearchFragment.ItemsOpenerThread");
					List<File> files = null;
					try {
						// The pool size comes from the provider's getConcurrentFetchLimit, given 5
						// as its argument.
						ExecutorService tpExecutor = Executors.newFixedThreadPool(mSearchProvider.getConcurrentFetchLimit(5));

						for (final Item item : items)
							tpExecutor.execute(new Runnable() {
								public void run() {
									try {
										File file;
										// With a size, only a thumb of that size is fetched;
										// otherwise the full image file is fetched.
										if (idealSize != null)
											file = item.result.getThumbFile(activity, idealSize, false);
										else
											file = item.result.getImageFile(activity);
										if (file != null)
											downloadedFiles.add(file);
										publishProgress();
									} catch (Throwable e) {
										failedItems.add(item);
										publishProgress();
										e.printStackTrace();
									}
								}
							});
						tpExecutor.shutdown();
						// Waits at most 300 seconds. If the wait times out, only the files
						// finished so far are returned.
						tpExecutor.awaitTermination(300, TimeUnit.SECONDS);
						files = downloadedFiles;

					} catch (InterruptedException e) {}
					return files;
				}

				@Override
				protected void onProgressUpdate(Void... values) {
					_updateDialogMessage();
				}

				// One item gets a plain message. Several items get progress and failures, for
				// example "Downloading images (3/5)..." followed by a count of failed files when
				// any exist.
				void _updateDialogMessage() {
					if (items.size() == 1)
						dialog.setMessage("Downloading image...");
					else
						dialog.setMessage("Downloading images (" + downloadedFiles.size() + "/" + items.size() + ")..."
								+ (failedItems.size() > 0 ? "\n\nFailed downloading " + failedItems.size() + " file(s)" : ""));
				}

				// A toast reports how many items produced no file. The action is skipped if the
				// user pressed Cancel.
				protected void onPostExecute(List<File> files) {
					if (dialog.isShowing())
						dialog.dismiss();
					if (files.size() < items.size()) {
						if (items.size() == 1)
							activity.toast("Image could not be downloaded");
						else
							activity.toast((items.size() - files.size()) + " image(s) could not be downloaded");
					}
					if (!canceled)
						action.run(files);
				}
			};
			task.execute();
		}
	}

	/**
	 * Computes the column count and the thumb size. Example: gallery width 1080, shorter side 1080
	 * and padding 4 give an ideal width of 324 and horSpacing 8, so numColumns = (int)(1088/332) =
	 * 3, colWidth = ceil(1088/3) - 8 = 355, and the thumb size is 363x363.
	 */
	protected void _updateGalleryThumbSize(int galleryWidth) {
		// check custom thumb width
		int requestedThumbW = AH.px(getActivity(), activity.getIntent().getIntExtra(BasicSearchActivity.EXTRA_THUMB_WIDTH_DP, 0));

		// measure current screen width
		Size ds = AH.getDeviceSize(activity);

		// get container width if possible
		if (galleryWidth < 0)
			galleryWidth = ds.width;

		// compute the minimum thumbnail width, depending on dev size
		float idealThumbWidth = Math.min(ds.width, ds.height) * THUMB_IDEAL_WIDTH_RATIO;
		// A positive EXTRA_THUMB_WIDTH_DP overrides the ideal width. The thumb size then uses that
		// width instead of the column width.
		if (requestedThumbW > 0)
			idealThumbWidth = requestedThumbW;

		// compute the number of columns
		// the thumb will scale to the column width
		int horSpacing = mGalleryAdapter.getThumbPadding() * 2;
		int numColumns = (int) ((galleryWidth + horSpacing) / (idealThumbWidth + horSpacing));
		int colWidth = (int) (Math.ceil((float) (galleryWidth + horSpacing) / numColumns) - horSpacing);

		// set number of columns
		mGallery.setNumColumns(numColumns);

		// save the thumb size
		if (requestedThumbW == 0)
			requestedThumbW = colWidth;

		int fullThW = requestedThumbW + horSpacing;
		mGalleryAdapter.setThumbSize(new Size(fullThW, fullThW));
	}

	/**
	 * Applies only to the media-store provider with an empty search. It returns true when the
	 * gallery is empty, when the cursor is null or holds fewer rows, when the id column index is
	 * not below the column count, or when any row's image id differs from the item at the same
	 * position. In all other cases it returns false.
	 */
	protected boolean _galleryMayBeOutdated() {
		if (mSearchProvider instanceof MediaQueryPagedImageSearch) {
			MediaQueryPagedImageSearch mqSearch = (MediaQueryPagedImageSearch) mSearchProvider;
			if (mqSearch.isEmptySearch()) {
				if (mGalleryAdapter.getCount() == 0)
					return true;

				Cursor cursor = mqSearch.getCursor();
				if (cursor == null || cursor.getCount() < mGalleryAdapter.getCount())
					return true;

				int colID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				// kept in case the number of columns changes while iterating
				int colCountCache = cursor.getColumnCount();	

				for (int pos = 0; pos < mGalleryAdapter.getCount(); pos++) {
					Result result = mGalleryAdapter.getItem(pos).result;
					if (result instanceof MediaQueryResult) {
						MediaQueryResult mqResult = (MediaQueryResult) result;

						// Rows and gallery positions are compared one to one, so an insert or
						// delete anywhere shifts the ids and counts as outdated.
						cursor.moveToPosition(pos);
						try {
							if (colID >= cursor.getColumnCount()) {
								A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException", "Skipping catch for column id == column count, colID = " + colID
									+ ", columnCount = " + cursor.getColumnCount() + " (initial count: " + colCountCache + ")");
								return true;
							}
							if (cursor.getInt(colID) != mqResult.imageId)
								return true;

						} catch (CursorIndexOutOfBoundsException e) {
							// A cursor index error is reported and that position is skipped rather
							// than counted as a change.
							A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException", "e=" + D.getExceptionInfo(e));
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Action bar shown while items are selected. It offers share, set wallpaper and delete, and it
	 * clears the selection when it closes.
	 */
	protected class SelectionActionMode implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			activity.getMenuInflater().inflate(R.menu.search_selection, menu);
			final MenuItem miShare = menu.findItem(R.id.action_share);
			// A new share provider comes with each action mode, and _setDefaultShareIntent fills
			// in its intent.
			mShareActionProvider = new ShareActionProvider(activity);
			MenuItemCompat.setActionProvider(miShare, mShareActionProvider);

			_setDefaultShareIntent();

			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				public boolean onShareTargetSelected(ShareActionProvider source, final Intent intent) {
					final List<Item> selectedItems = mGalleryAdapter.getSelectedItems();
					boolean handled = false;

					// remote files are downloaded before sharing
					final boolean isLocalImage = selectedItems.iterator().next().result.isLocal();
					if (!isLocalImage) {
						handled = true;	
						_openItems(selectedItems, null, new Runnable1<List<File>>() {
							public void run(List<File> files) {
								if (files.isEmpty())
									return; // nothing was downloaded, as the toast has told
								// clear old selection
								intent.removeExtra(Intent.EXTRA_STREAM);
								// One item goes out as a single EXTRA_STREAM URI, and several go
								// out as a parcelable URI list.
								if (selectedItems.size() == 1)
									intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + files.get(0).getAbsolutePath()));
								else {
									ArrayList<Uri> uris = new ArrayList<Uri>();
									for (File file : files) {
										uris.add(Uri.parse("file://" + file.getAbsolutePath()));
									}
									intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
								}						
								activity.startActivity(intent);
							}

						});
					}
					
					return handled;
				};
			});
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
			// Set wallpaper is enabled only with exactly one item selected, and delete only for
			// the two local providers.
			menu.findItem(R.id.action_set_wallpaper).setEnabled(mGalleryAdapter.getSelectedItemsCount() == 1);
			menu.findItem(R.id.action_delete).setEnabled(mSearchProvider instanceof MediaQueryPagedImageSearch || mSearchProvider instanceof FilesystemPagedImageSearch);
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;

			if (item.getItemId() == R.id.action_set_wallpaper) {
				// Uses the first selected item.
				if (mGalleryAdapter.getSelectedItemsCount() >= 1)
					_setWallpaper(mGalleryAdapter.getSelectedItems().iterator().next());

				handled = true;
			} else if (item.getItemId() == R.id.action_delete) {
				// After confirmation, each selected local file is deleted, and media-store entries
				// also have their row removed by _ID. The first failed delete shows a toast and
				// stops the loop, while an exception skips only that item. The mode then closes
				// and the search runs again.
				DialogConfirm.show(activity, "Confirm delete", "Are you sure you want to delete the selected photos", new Runnable1<Boolean>() {

					@Override
					public void run(Boolean can) {
						if (can) {
							// delete the items
							for (Item item : mGalleryAdapter.getSelectedItems()) {
								if (!item.result.isLocal())
									continue;

								try {
									File file = item.result.getImageFile(activity);
									boolean deleted = file.delete();
									if (deleted) {
										if (item.result instanceof MediaQueryResult) {
											activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = ?",
													new String[] { "" + ((MediaQueryResult) item.result).imageId });
										}
									} else {
										activity.toast("Could not delete " + file);
										break;
									}
								} catch (Throwable e) {
									continue;
								}
							}
							mSelectionActionMode.finish();
							// reload gallery if necessary
							_startSearch(null, false);
						}
					}
				});
				handled = true;
			}

			return handled;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Clears the selection and the field, so the next selection opens a new action mode.
			mGalleryAdapter.removeSelection();
			mSelectionActionMode = null;
		}

	};

	protected void _initSearchView() {
		// The SearchView is built in the action bar's context, limited to 200 dp, iconified unless
		// state says it is open, and set as the action view of the search_query item.
		mSearchView = new SearchView(activity.getActionbarContext());
		mSearchView.setMaxWidth(AH.pxFromDp(activity, 200));
		mSearchView.setIconified(!state.searchViewOpen);
		MenuItemCompat.setActionView(activity.menu.findItem(R.id.search_query), mSearchView);

		_toggleSearchView(state.searchViewOpen);

		// set listeners
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_toggleSearchView(true);
			}
		});
		// Closing the field switches to the implicit provider through _toggleSearchView, then
		// reloads with no query.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public boolean onClose() {
				_toggleSearchView(false);
				_startSearch(null, false);
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				// fromUser is true here, so a blank submitted query shows a toast.
				_startSearch(query, true);
				return false;
			}

			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	/**
	 * Records whether the search field is open and shows the provider list only while it is. In
	 * search-action mode, opening selects the default provider. Otherwise, opening restores the
	 * user's provider (or the default), and closing selects the implicit provider.
	 */
	protected void _toggleSearchView(boolean open) {
		state.searchViewOpen = open;
		activity.menu.findItem(R.id.search_providers_list).setVisible(open);

		// check if it is an image selector
		if (activity.isSearchAction()) {
			if (open)
				setActiveSearchProvider(mDefaultSearchProviderName, false);
		} else {
			// the provider is selected from the menu
			if (open) {
				if (state.userSelectedProviderName != null) {
					setActiveSearchProvider(state.userSelectedProviderName, false);
				} else {
					setActiveSearchProvider(mDefaultSearchProviderName, false);
				}
			} else {
				setActiveSearchProvider(mImplicitSearchProviderName, false);
			}
		}
	}

	protected void _openSearchViewWithQuery(String query) {
		// Fills in the query without submitting it, then puts the cursor at the start and hides
		// the keyboard.
		mSearchView.setIconified(false);
		mSearchView.setQuery(query, false);
		// move the cursor to the start of the search box
		((EditText) mSearchView.findViewById(R.id.search_src_text)).setSelection(0);

		hideKeyboard();
	}

	public String getActiveSearchProviderName() {
		return state.activeProviderName;
	}

	/**
	 * Only records the name and updates the menu check and icon; the provider object is replaced
	 * later by _initializeSearchProvider. A name with no menu item makes
	 * _getSearchProviderMenuItemId throw.
	 */
	public void setActiveSearchProvider(String providerName, boolean fromUser) {
		state.activeProviderName = providerName;

		// check if the selection is performed via UI
		if (fromUser)
			state.userSelectedProviderName = providerName;

		// only change the selection if it's not implicit
		if (!state.activeProviderName.equals(mImplicitSearchProviderName)) {
			// update menu selection
			MenuItem item = activity.menu.findItem(_getSearchProviderMenuItemId(providerName));
			item.setChecked(true);
			activity.menu.findItem(R.id.search_providers_list).setIcon(item.getIcon());
		}
	}

	/**
	 * Walks the SearchView's child views at fixed indexes. Any failed cast or index returns null.
	 */
	protected AutoCompleteTextView _getSearchViewTextView(SearchView searchView) {
		AutoCompleteTextView view = null;
		try {
			view = ((AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0));
		} catch (Throwable e) {
			// problem find auto complete text view
		}

		return view;
	}

	// external search api
	public void performSearch(String query, String searchProviderName) {
		// The query is shown, then the provider is set without marking it as the user's choice,
		// then the search runs.
		_openSearchViewWithQuery(query);
		setActiveSearchProvider(searchProviderName, false);
		_startSearch(query, false);
	}

	public void performColorSearch(String colorName) {
		_openSearchViewWithQuery(colorName);
		// Keeps GoogleImagesPagedSearch if it is already active; otherwise switches to
		// FlickrPagedSearch.
		String providerName = GoogleImagesPagedSearch.NAME.equals(state.activeProviderName) ? GoogleImagesPagedSearch.NAME : FlickrPagedSearch.NAME;
		setActiveSearchProvider(providerName, false);
		_initializeSearchProvider(colorName);

		D.e("mSearchProvider=" + mSearchProvider);
		// The color filter is set on the new provider before its first page is requested.
		if (mSearchProvider instanceof FlickrPagedSearch)
			((FlickrPagedSearch) mSearchProvider).setColorCodes(AbstractFlickrPagedSearch.ColorCode.findByClosestColorName(colorName));
		else
			((GoogleImagesPagedSearch) mSearchProvider).setImgColor(GoogleImagesPagedSearch.ImgColor.findByCode(colorName));
		_toggleSearchProgress(true);
		_loadNextSearchPageIfNecessary();
	}

	/**
	 * Searches when the field is closed (plain browsing), when the provider is local, or when the
	 * query has non-whitespace text. For example, "  " with a remote provider and the field open
	 * does nothing, or shows a toast if the user submitted it.
	 */
	protected void _startSearch(String query, boolean fromUser) {
		D.w();
		boolean isGallery = MediaQueryPagedImageSearch.NAME.equals(state.activeProviderName);
		boolean isFilesystem = FilesystemPagedImageSearch.NAME.equals(state.activeProviderName);
		boolean allowEmptySearch = isGallery || isFilesystem;

		if (!state.searchViewOpen || allowEmptySearch || !Str.isWhitespace(query)) {
			_initializeSearchProvider(query);
			_toggleSearchProgress(true);
			_loadNextSearchPageIfNecessary();
			hideKeyboard();
		} else if (fromUser)
			activity.toast(R.string.search_empty_query);
	}

	/**
	 * The list is cleared and the adapter notified first, so no stale items are drawn. The old
	 * provider is then cancelled and replaced. Thumb tasks from the old search are stopped and the
	 * counter reset, and any that still finish abort on the provider identity check.
	 */
	protected void _initializeSearchProvider(String query) {
		// cleanup the UI
		state.galleryList.clear();
		mGalleryAdapter.notifyDataSetChanged();

		// release the old provider
		if (mSearchProvider != null)
			mSearchProvider.cancel();

		// initialize the new provider
		mSearchProvider = _createSearchProvider(state.activeProviderName, query);

		// cancel previous threads
		if (thumbThreadExecutor != null)
			thumbThreadExecutor.shutdownNow();
		imagesLoading = 0;
	}

	protected AbstractPagedImageSearch _createSearchProvider(String activeProviderName, String query) {
		return PagedImageSearchHelper.create(activity, activeProviderName, query);
	}

	/**
	 * Runs only when a provider exists, is not already fetching, and may still have results.
	 * Results, "no more results" and errors are each posted to the UI thread.
	 */
	protected void _loadNextSearchPageIfNecessary() {
		if (mSearchProvider != null && !mSearchProvider.isFetching() && !mSearchProvider.hasNoMoreResults()) {
			int lvpos = mGallery.getLastVisiblePosition();
			// load next page if few items are left after the last visible one
			if (mGallery.getCount() <= (lvpos > 0 ? lvpos + 10 : 20)) {
				// Captured so that a page arriving after the provider was replaced is dropped.
				final AbstractPagedImageSearch provider = mSearchProvider;
				mSearchProvider.readNextPage(new Runnable1<List<Result>>() {
					public void run(final List<Result> results) {
						_runOnUiThreadSafe(new Runnable() {
							public void run() {
								// the page of a provider that was replaced meanwhile is dropped
								if (provider != mSearchProvider)
									return;
								if (results.size() > 0) {
									_toggleSearchProgress(false);
									for (int i = 0; i < results.size(); i++) {
										Result result = results.get(i);
										Item newItem = new SearchGalleryAdapter.Item();

										_setItemStatus(newItem, ThumbGalleryAdapter.Item.Status.PENDING);
										newItem.title = result.getTitle();
										newItem.result = result;

										state.galleryList.add(newItem);
										// Only the first added item notifies the adapter here.
										// Later items appear when a thumb task's onPostExecute
										// notifies it.
										if (state.galleryList.size() <= 1)
											mGalleryAdapter.notifyDataSetChanged();
									}
								}

								// try loading some more thumbs first
								_loadNextResultImagesIfNecessary();
								// then try for one more page of results
								_loadNextSearchPageIfNecessary();
							}
						});
					}
				}, new Runnable() {

					@Override
					public void run() {
						// I can't just call the runnable on finish, because
						// it is invoked from a thread
						_runOnUiThreadSafe(new Runnable() {
							public void run() {
								activity.toast(R.string.search_no_more_results);
								_toggleSearchProgress(false);
							}
						});
					}
				}, new Runnable1<String>() {
					public void run(final String message) {
						_runOnUiThreadSafe(new Runnable() {
							public void run() {
								D.e("page read error: " + message);
								activity.toast("Error: " + message);
								_toggleSearchProgress(false);
							}
						});
					}
				});
			} else
				_toggleSearchProgress(false);
		}
	}

	/**
	 * Loads the next image for the result gallery
	 */
	protected void _loadNextResultImagesIfNecessary() {
		Item itemToLoad = null;

		synchronized (state.galleryList) {
			while (imagesLoading < MAX_CONCURRENT_LOADING_IMAGES) {
				itemToLoad = null;
				float minDist = Float.MAX_VALUE;
				// Half the visible span; items 10 to 19 give 4.5, and only ERROR_OOM items within
				// this distance are retried.
				final float visibleRange = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2f;
				final int first = Math.max(mGalleryFirstVisibleItem - MAX_PRELOAD_RANGE, 0);
				final int last = Math.min(mGalleryLastVisibleItem + MAX_PRELOAD_RANGE, state.galleryList.size() - 1);
				for (int i = first; i <= last; i++) {
					SearchGalleryAdapter.Item item = state.galleryList.get(i);
					float dist = _getItemVisibilityDist(i);
					if (dist < minDist
							&& (item.status == ThumbGalleryAdapter.Item.Status.PENDING || (dist <= visibleRange && item.status == ThumbGalleryAdapter.Item.Status.ERROR_OOM))) {
						minDist = dist;
						itemToLoad = item;
					}
				}
				if (itemToLoad == null)
					break;

				itemToLoad.status = ThumbGalleryAdapter.Item.Status.LOADING;
				imagesLoading++;
				_loadItemThumbAsync(itemToLoad);
			}
		}
	}

	/**
	 * Distance from the middle of the visible range, weighted by 1/(1 + 4/(pos + 1)) so that early
	 * positions count as closer. With a middle of 14.5, position 0 gives 14.5 × 0.2 = 2.9 and
	 * position 20 gives 5.5 × 0.84 ≈ 4.6, so position 0 is loaded first.
	 */
	protected float _getItemVisibilityDist(int pos) {
		final float mid = (mGalleryFirstVisibleItem + mGalleryLastVisibleItem) / 2f;
		final float mult = 1f / (1 + (4f / (pos + 1)));
		return Math.abs(mid - pos) * mult;
	}

	/**
	 * Checks finishing both before posting and when the runnable runs, because the activity may
	 * finish in between.
	 */
	protected void _runOnUiThreadSafe(final Runnable action) {
		if (!isFinishing()) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing())
						action.run();
				}
			});
		}
	}

	/**
	 * The thumb task checks _shouldAbort before fetching, after fetching and in onPostExecute, so
	 * work from a replaced provider or a detached fragment is dropped.
	 */
	protected void _loadItemThumbAsync(final SearchGalleryAdapter.Item item) {
		item.status = ThumbGalleryAdapter.Item.Status.LOADING;
		// keep a reference to the current search provider in case it gets changed
		// while loading the thumb
		final WeakReference<AbstractPagedImageSearch> activeSearchProvider = new WeakReference<AbstractPagedImageSearch>(mSearchProvider);
		_executeThumbTask(new AsyncTask<Void, Bitmap, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// set thread name
				Thread.currentThread().setName("BasicSearchFragment.ItemsThumbLoaderThread");

				if (_shouldAbort())
					return null;

				try {
					// wait for the adapter to be ready (resized if necessary to
					// fit the size of the grid
					// wait for max 10sec and abort
					for (int t = 1; t < 10000 && (mGalleryAdapter == null || mGalleryAdapter.getThumbSize() == null); t *= 2) {
						Thread.sleep(t);
						if (isCancelled() || isFinishing())
							return null;
					}

					final Size ts = mGalleryAdapter.getThumbSize();
					final Bitmap resultThumb = MemoryTrimmer.create(new Function<Bitmap>() {
						public Bitmap run() {
							try {
								// The IOException is rethrown unchecked so that the outer catch
								// marks the item as an error.
								return item.result.getThumb(ts, true);
							} catch (IOException ioe) {throw new RuntimeException(ioe); }
						}
					});
					
					if (_shouldAbort())
						return null;

					if (resultThumb != null) {
						// resize big images
						float oversize = Math.min((float) resultThumb.getWidth() / ts.width, (float) resultThumb.getHeight() / ts.height);
						if (oversize > THUMB_BITMAP_RESIZE_RATIO) {
							final int w = Math.round(resultThumb.getWidth() / oversize);
							final int h = Math.round(resultThumb.getHeight() / oversize);
							final Bitmap smallerThumb = MemoryTrimmer.create(new Function<Bitmap>() {
								public Bitmap run() {
									return Bitmap.createScaledBitmap(resultThumb, w, h, true);
								}
							});
							_setItemBitmap(item, smallerThumb);
						} else {
							_setItemBitmap(item, resultThumb);
						}
					} else
						_setItemBitmap(item, null);

				} catch (Throwable e) {
					// An interruption, for example from shutdownNow during a sleep, is not printed
					// but still marks the item as failed.
					if (!(e instanceof InterruptedException)) {
						D.e("bad result thumb load: " + (mGalleryAdapter != null ? item.result.getThumbUrl(mGalleryAdapter.getThumbSize(), true) : "?"));
						e.printStackTrace();
					}

					_setItemError(item, e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// On abort the counter is not decremented; _initializeSearchProvider resets it to
				// 0 for the new search.
				if (_shouldAbort())
					return;

				synchronized (state.galleryList) {
					imagesLoading--;
				}
				// Notifying here also shows any items added by earlier pages without their own
				// notification.
				mGalleryAdapter.notifyDataSetChanged();

				_loadNextResultImagesIfNecessary();
				_loadNextSearchPageIfNecessary();
			}

			/**
			 * Aborts if the task has been canceled, the thread stopped, the
			 * fragment stopped or the search provider changed
			 */
			private boolean _shouldAbort() {
				// When the weak reference has been cleared, get() returns null, which differs from
				// any current provider, so the task aborts.
				return isCancelled() || Thread.currentThread().isInterrupted() || isFinishing() || !isAdded() || mSearchProvider != activeSearchProvider.get();
			};
		});
	}

	@SuppressLint("NewApi")
	protected <P> void _executeThumbTask(AsyncTask<P, ?, ?> asyncTask) {
		// Uses two threads with an unbounded queue, recreated when missing or shut down. Older
		// platform versions use the default execute instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (thumbThreadExecutor == null || thumbThreadExecutor.isTerminating() || thumbThreadExecutor.isTerminated()) {
				thumbThreadExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			}
			asyncTask.executeOnExecutor(thumbThreadExecutor, (P[]) null);

		} else
			asyncTask.execute((P[]) null);
	}

	/**
	 * Shows or hides the search progress bar
	 * 
	 * @param visible
	 */
	protected void _toggleSearchProgress(boolean visible) {
		// The progress bar is found through the activity's view tree.
		findViewById(R.id.search_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the search provider name of the selected menu item or throws an
	 * exception if none matches
	 * 
	 * @return the search provider name of the selected item
	 */
	protected String _getSelectedSearchProviderName(int menuItemId) {
		// Maps menu ids to provider names, the reverse of _getSearchProviderMenuItemId; the two
		// must list the same six pairs. An unknown id throws.
		String providerName;
		if (menuItemId == R.id.search_provider_gallery) {
			providerName = MediaQueryPagedImageSearch.NAME;
		} else if (menuItemId == R.id.search_provider_filesystem) {
			providerName = FilesystemPagedImageSearch.NAME;
		} else if (menuItemId == R.id.search_provider_google_images) {
			providerName = __GoogleCSEImagesPagedSearch.NAME;
		} else if (menuItemId == R.id.search_provider_flickr) {
			providerName = FlickrPagedSearch.NAME;
		} else if (menuItemId == R.id.search_provider_imgur) {
			providerName = ImgurPagedSearch.NAME;
		} else if (menuItemId == R.id.search_provider_icon_finder) {
			providerName = IconFinderPagedSearch.NAME;
		} else {
			throw new RuntimeException("No search provider selected");
		}
		return providerName;
	}

	/**
	 * An unknown name, including one with no menu item, throws a RuntimeException.
	 */
	protected int _getSearchProviderMenuItemId(String providerName) {
		int menuItemId;
		if (MediaQueryPagedImageSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_gallery;
		} else if (FilesystemPagedImageSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_filesystem;
		} else if (__GoogleCSEImagesPagedSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_google_images;
		} else if (FlickrPagedSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_flickr;
		} else if (ImgurPagedSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_imgur;
		} else if (IconFinderPagedSearch.NAME.equals(providerName)) {
			menuItemId = R.id.search_provider_icon_finder;
		} else {
			throw new RuntimeException("Search provider could not be found");
		}
		return menuItemId;
	}

	protected View findViewById(int id) {
		return activity.findViewById(id);
	}

	/**
	 * A null bitmap marks the item ERROR_OTHER. Nothing happens when the fragment is detached,
	 * because getResources needs an attached fragment.
	 */
	protected void _setItemBitmap(SearchGalleryAdapter.Item item, Bitmap bmp) {
		if (isAdded()) {
			if (bmp != null) {
				item.setBitmap(getResources(), bmp);
			} else {
				_setItemStatus(item, ThumbGalleryAdapter.Item.Status.ERROR_OTHER);
			}
		}
	}

	protected void _setItemError(SearchGalleryAdapter.Item item, Throwable e) {
		// A root OutOfMemoryError maps to ERROR_OOM, which the loader retries once the item is
		// inside the visible range.
		e = AH.getRootError(e);
		_setItemStatus(item, (e instanceof OutOfMemoryError) ? ThumbGalleryAdapter.Item.Status.ERROR_OOM : ThumbGalleryAdapter.Item.Status.ERROR_OTHER);
	}

	/**
	 * Accepts only placeholder states: a loading image for PENDING or LOADING, and a bad-image
	 * image for error states. The LOADED state is set through _setItemBitmap.
	 */
	protected void _setItemStatus(SearchGalleryAdapter.Item item, ThumbGalleryAdapter.Item.Status status) {
		if (isAdded()) {
			Resources res = getResources();
			if (status == ThumbGalleryAdapter.Item.Status.PENDING || status == ThumbGalleryAdapter.Item.Status.LOADING) {
				item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.loading), status);
			} else if (ThumbGalleryAdapter.Item.Status.isError(status)) {
				item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.bad_image), status);
			} else
				throw new InvalidParameterException("Invalid status type for this method: " + status);
		}
	}

	/**
	 * Sends loaded thumbs back to PENDING by distance, using the visible half-span r. At any
	 * level, items beyond 120 + r are released; medium pressure releases beyond 60 + r, high
	 * pressure beyond r, and critical releases all. With items 10 to 19 visible, the limits are
	 * 124.5, 64.5 and 4.5. Returns whether any item changed.
	 */
	public boolean trimMemory(int level) {
		boolean changed = false;
		if (isAdded() && !isFinishing())
			for (int i = 0; i < state.galleryList.size(); i++) {
				SearchGalleryAdapter.Item item = state.galleryList.get(i);
				float dist2Center = _getItemVisibilityDist(i);
				float visibleRange = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2f;
				if (item.status == ThumbGalleryAdapter.Item.Status.LOADED
						&& (dist2Center > MAX_PRELOAD_RANGE * 2 + visibleRange || (dist2Center > MAX_PRELOAD_RANGE + visibleRange && MemoryTrimmer.isLevelMedium(level))
								|| (dist2Center > visibleRange && MemoryTrimmer.isLevelHigh(level)) || MemoryTrimmer.isLevelCritical(level))) {
					_setItemStatus(item, ThumbGalleryAdapter.Item.Status.PENDING);
					changed = true;
				}
			}
		return changed;
	}

	public void appendExceptionInfo(StringBuilder sb) {
		// Appends the active provider's class name, or "?" when no provider exists.
		sb.append("search=" + (mSearchProvider != null ? mSearchProvider.getClass().getName() : "?"));
	}
}
