/*
 * Shows a titled grid of associated applications, each with a label and an icon URL, along with a
 * menu toggle and a share button. A caller adds entries with addApplicationViewAdapterToList and
 * then calls fillGridWithApplicationViewAdapters, which attaches an adapter that reads that same
 * list. A tap on a cell reports its position to a weakly held ApplicationsViewCallback; the
 * position is the entry's index in the order it was added. Share taps reach a ShareButtonCallback
 * in the same way.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsView extends LinearLayout {

	private GridView appliactionGridView;
	private List<ApplicationViewAdapter> applicationViewAdaptersList;
	private WeakReference<ApplicationsViewCallback> applicationsViewCallbackWeakReference;
	private WeakReference<ShareButtonCallback> backButtonCallbackWeakReference;
	private TextView viewTitleTextView;

	/**
	 * Holds one grid entry's label and icon URL.
	 */
	public static class ApplicationViewAdapter {
		public String label;
		public String iconURL;
	}

	public interface ApplicationsViewCallback {
		public void onAssociatedApplicationClicked(int position);
	}

	public ApplicationsView(Context context) {
		super(context);
	}

	public ApplicationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApplicationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// initView looks up children by ID, so it must wait until inflation has finished. It also
		// creates the entry list, so entries can only be added after this point.
		initView();
	}

	private void initView() {
		viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
		applicationViewAdaptersList = new ArrayList<ApplicationViewAdapter>();
		appliactionGridView = (GridView) findViewById(R.id.applications_grid_view);
		appliactionGridView.setOnItemClickListener(onItemClickListener);
		ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		if (openMenuButton != null) {
			openMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}

		// The casts assume share_button is a LinearLayout in the tablet layout and an ImageView in
		// the phone layout. The other type would throw ClassCastException.
		if (MainActivity.DEVICE_IS_A_TABLET) {
			LinearLayout shareButtonLinearLayout = (LinearLayout) findViewById(R.id.share_button);
			shareButtonLinearLayout.setOnClickListener(shareButtonClickListener);
		} else {
			ImageView shareButtonImageView = (ImageView) findViewById(R.id.share_button);
			shareButtonImageView.setOnClickListener(shareButtonClickListener);
		}
	}

	public void setApplicationsViewCallback(ApplicationsViewCallback applicationsViewCallback) {
		this.applicationsViewCallbackWeakReference = new WeakReference<ApplicationsViewCallback>(applicationsViewCallback);
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.backButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	public void setViewTitle(String title) {
		// Valid only after inflation, once viewTitleTextView has been looked up.
		viewTitleTextView.setText(title);
	}

	public void addApplicationViewAdapterToList(String label, String iconURL) {
		ApplicationViewAdapter applicationViewAdapter = new ApplicationViewAdapter();
		applicationViewAdapter.label = label;
		applicationViewAdapter.iconURL = iconURL;
		// The adapter reads this list directly, so getCount includes entries added after the grid
		// is filled. The grid is not notified, though, so such entries appear only when the grid
		// next asks the adapter for data.
		applicationViewAdaptersList.add(applicationViewAdapter);
	}

	public void fillGridWithApplicationViewAdapters() {
		// Each call creates a new adapter, and that adapter uses the shared LazyImageLoader
		// instance.
		appliactionGridView.setAdapter(new ApplicationGridArrayAdapter());
	}

	private class ApplicationGridArrayAdapter extends BaseAdapter {

		private LazyImageLoader lazyImageLoader;

		public ApplicationGridArrayAdapter() {
			this.lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
		}

		@Override
		public int getCount() {
			return applicationViewAdaptersList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so the two child lookups run
			// only when a row is first inflated. Both children are then rebound for the current
			// position.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.application_grid_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.applicationImageView = (ImageView) convertView.findViewById(R.id.application_image_view);
				viewHolder.applicationLabelTextView = (TextView) convertView.findViewById(R.id.application_label_text_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.applicationLabelTextView.setText(applicationViewAdaptersList.get(position).label);
			// Because rows are reused, every call binds the image view to this row's icon URL.
			// Otherwise a recycled row would keep showing a previous entry's icon.
			lazyImageLoader.DisplayImage(applicationViewAdaptersList.get(position).iconURL, Long.MIN_VALUE, viewHolder.applicationImageView, R.drawable.assoc_app_cover);

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView applicationImageView;
		TextView applicationLabelTextView;
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// setApplicationsViewCallback must be called before the grid is tapped, because the
			// reference is null until then.
			if (applicationsViewCallbackWeakReference.get() != null) {
				applicationsViewCallbackWeakReference.get().onAssociatedApplicationClicked(position);
			}
		}
	};

	View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same rule applies here: setShareButtonCallback must be called before the share
			// button is tapped.
			if (backButtonCallbackWeakReference.get() != null) {
				backButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
	}
}
