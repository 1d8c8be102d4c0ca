/*
 * Binds gallery items to cells built from the gallery_cell layout, each with an image, a title and
 * an overlay that marks selection. Thumb size, padding, title visibility and overlay resource are
 * adapter state; the setters call notifyDataSetChanged and getView applies them to every cell, new
 * or recycled. Items hold a load status with a bitmap and drawable that setBitmap sets together,
 * falling back to a shared bad-image picture when no bitmap is given. Subclasses can use
 * updateImage to refresh a cell's picture.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.debug.D;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.List;

/*
 * Displays a selectable list of title-thumb pairs.
 */
public class ThumbGalleryAdapter<T extends ThumbGalleryAdapter.Item> extends SelectableArrayListAdapter<T>  {
	
	/**
	 * Background set on the overlay of selected cells; the default 0 gives them none.
	 */
	protected int mItemOverlayRes;
	
	/**
	 * Outer cell size including padding; while null, the image keeps the layout's own size.
	 */
	protected Size mThumbSize;
	
	protected boolean mShowItemTitle = true;
	
	protected int mThumbPadding = 0;
	
	public ThumbGalleryAdapter(Context context) {
		super(context, R.layout.gallery_cell);
	}
	
	public ThumbGalleryAdapter(Context context, List<T> objects) {
		super(context, R.layout.gallery_cell, 0, objects);
	}
	
	public void setItemOverlayResource(int res) { mItemOverlayRes = res; notifyDataSetChanged(); }
	
	public void setThumbSize(Size thumbSize) { mThumbSize = thumbSize; notifyDataSetChanged(); }
	
	public Size getThumbSize() { return mThumbSize; }
	
	/**
	 * Redraws only when the value actually changes.
	 */
	public void setShowItemTitle(boolean show) {
		if(show != mShowItemTitle) {
			mShowItemTitle = show;
			notifyDataSetChanged();
		}
	}
	
	public void setThumbPadding(int px) {
		if(px != mThumbPadding) {
			mThumbPadding = px;
			notifyDataSetChanged();
		}
	}
	
	public int getThumbPadding() { return mThumbPadding; }
	
	public boolean getShowItemTitle() { return mShowItemTitle; }
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View cellView, final ViewGroup parent) {
		if(cellView == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			// TODO: currently no way to supply custom layout, must change layout name here
			cellView = inflater.inflate(R.layout.gallery_cell, null);
		}
		// Also set on recycled cells, which may have been given another padding.
		cellView.setPadding(mThumbPadding, mThumbPadding, mThumbPadding, mThumbPadding);
		final ImageView image = (ImageView)cellView.findViewById(R.id.image);
		final TextView title = (TextView)cellView.findViewById(R.id.title);
		final LinearLayout overlay = (LinearLayout)cellView.findViewById(R.id.overlay);
		final T item = getItem(position);
		
		// The tag holds the item the cell last showed, so true means the cell is being rebound to
		// the same item rather than recycled for another.
		boolean isSameItem = cellView.getTag() == item;
		
		// Null while the item has no drawable, which clears a recycled cell's old picture.
		image.setImageDrawable(item.drawable);
		
		updateImage(cellView, isSameItem);
		
		if(mThumbSize != null) {
			ViewGroup.LayoutParams lp = image.getLayoutParams();
			if(lp == null || lp.width != mThumbSize.width || lp.height != mThumbSize.height) {
				// Image and overlay get the thumb size minus padding on both sides, e.g. 200x200
				// with padding 8 gives 184x184.
				int totPad = mThumbPadding*2;
				image.setLayoutParams(new FrameLayout.LayoutParams(
						mThumbSize.width-totPad, mThumbSize.height-totPad));
				overlay.setLayoutParams(new FrameLayout.LayoutParams(
						mThumbSize.width-totPad, mThumbSize.height-totPad));
			}
		}
		title.setText(item.title);
		title.setVisibility((mShowItemTitle && item.title != null) ? View.VISIBLE : View.GONE);
		overlay.setBackgroundResource(isSelected(position) ? mItemOverlayRes : 0);
		final View view = cellView; // just for inner class
		// Forwards clicks on the image or title to the parent AdapterView's item listener, if one
		// is set, passing this cell and position with a null parent argument.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.w("parent=" + parent);
				if(parent instanceof AdapterView) {
					AdapterView<?> av = (AdapterView<?>)parent;
					if(av.getOnItemClickListener() != null)
						av.getOnItemClickListener().onItemClick(null, view, position, av.getItemIdAtPosition(position));
				}
			}};
		image.setOnClickListener(clickListener);
		title.setOnClickListener(clickListener);
		// Clears long-click listeners a recycled cell may still carry.
		image.setOnLongClickListener(null);
		title.setOnLongClickListener(null);
		cellView.setTag(item);
		return cellView;
	}
	
	/**
	 * Empty hook for subclasses, called after the item's drawable is set and before sizing.
	 */
	protected void updateImage(View cellView, boolean isSameItem) {}
	
	
	
	/**
	 * Status and title are serialized, but drawable and bitmap are transient and are null after
	 * deserialization.
	 */
	static public class Item implements Serializable {
		private static final long serialVersionUID = -2354062587815659014L;
		
		public enum Status {
			PENDING,
			LOADING,
			LOADED,
			ERROR_OOM,
			ERROR_OTHER;
			/**
			 * Only the two error kinds count as errors.
			 */
			static public boolean isError(Status status) {
				return status == ERROR_OTHER || status == ERROR_OOM;
			}
		}

		public Status status = Status.PENDING;
		
		protected transient Drawable drawable;
		
		protected transient Bitmap bitmap; // no need to load/store binary data in session
		
		public String title;
		
		public Item() { super(); }
		
		/**
		 * The copy shares the same bitmap and drawable objects.
		 */
		public Item(Item orig) {
			status = orig.status;
			bitmap = orig.bitmap;
			drawable = orig.drawable;
			title = orig.title;
		}
		
		public Bitmap getBitmap() { return bitmap; }
		
		public Drawable getDrawable() { return drawable; }
		
		/**
		 * Error statuses store the bad-image picture; other statuses pass a null bitmap, so LOADED
		 * throws here.
		 */
		public void setStatus(Resources res, Status status) {
			setBitmap(res, Status.isError(status) 
						? SearchHelper.loadResourceImageCached(res, R.drawable.bad_image) 
						: null
					, status);
		}
		
		public void setBitmap(Resources res, Bitmap bitmap) {
			// Status follows the bitmap: LOADED when present, ERROR_OTHER when null.
			setBitmap(res, bitmap, bitmap != null ? Status.LOADED : Status.ERROR_OTHER);
		}
		
		public void setBitmap(Resources res, int drawableResId, Status status) {
			setBitmap(res, BitmapFactory.decodeResource(res, drawableResId), status);
		}
		
		public void setBitmap(Resources res, Bitmap bitmap, Status status) {
			if(Status.isError(status) || bitmap == null) D.printCallers();
			if(bitmap == null && status == Status.LOADED)
				throw new InvalidParameterException("LOADED status must have a non-null Bitmap");
			// With a null bitmap the drawable is null while the bitmap field holds the bad-image
			// picture, so getBitmap returns that picture and the cell shows nothing.
			drawable = bitmap != null ?
					new BitmapDrawable(res, bitmap) : null;
			this.status = status;
			if(bitmap != null) this.bitmap = bitmap; 
			else {
				this.bitmap = SearchHelper.loadResourceImageCached(res, R.drawable.bad_image);
			}
		}

	}
	
	
	
}
