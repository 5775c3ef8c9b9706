/*
 * Adapts a flat list of issue data to list rows that each hold several issue cover views. The
 * builder sets the list, the row count, the header offset and the click listener. The constructor
 * adds the shared image loader and the number of issues per row, read from an integer resource.
 * getView records the row in currentRowPosition and then fills each cover in that row through
 * configureIssueView, which maps the row and slot to a list index.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.views.IssueViewCover.IssueViewAdapter;

import java.util.List;

public class ContentsAdapter extends BaseAdapter {

	private Context context;
	private List<IssueViewAdapter> issueViewAdaptersList;
	private View.OnClickListener onIssueClickListener;
	private LazyImageLoader lazyImageLoader;
	private int currentRowPosition;
	private int issueViewsInHeaderNumber;
	/**
	 * The row count comes from the builder rather than from the list size. Slots past the end of
	 * the list are shown INVISIBLE.
	 */
	private int contentListLignsNumber;
	private int numberOfIssuesPerRow;
	private int mLastPosition;

	private ContentsAdapter(ContentsAdapterBuilder contentsAdapterBuilder) {
		this.context = contentsAdapterBuilder.context;
		this.issueViewAdaptersList = contentsAdapterBuilder.issueViewAdaptersList;
		this.issueViewsInHeaderNumber = contentsAdapterBuilder.issueViewsInHeaderNumber;
		this.onIssueClickListener = contentsAdapterBuilder.onIssueClickListener;
		this.contentListLignsNumber = contentsAdapterBuilder.contentListLignsNumber;
		this.lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(context);
		this.numberOfIssuesPerRow = context.getResources().getInteger(R.integer.number_of_issues_per_lign);
	}

	public int getIssueViewsInHeaderNumber() {
		return issueViewsInHeaderNumber;
	}

	public int getCount() {
		return contentListLignsNumber;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// configureIssueView reads this field, so it must be set before any cover in the row is
		// configured.
		currentRowPosition = position;
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.content_list_row, null);

			holder.issueView0 = (IssueViewCover) convertView.findViewById(R.id.cover_issue_view_0);
			holder.issueView1 = (IssueViewCover) convertView.findViewById(R.id.cover_issue_view_1);
			holder.issueView2 = (IssueViewCover) convertView.findViewById(R.id.cover_issue_view_2);
			holder.issueView3 = (IssueViewCover) convertView.findViewById(R.id.cover_issue_view_3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		configureIssueView(holder.issueView0);
		configureIssueView(holder.issueView1);

		// Slots 2 and 3 may be missing from the inflated row layout. In that case findViewById
		// returned null and these slots are skipped.
		if (holder.issueView2 != null) {
			configureIssueView(holder.issueView2);
		}
		if (holder.issueView3 != null) {
			configureIssueView(holder.issueView3);
		}

		return convertView;
	}

	private void configureIssueView(IssueViewCover issueView) {
		// The plain tag holds the slot index within the row. With 3 issues per row, row 2 slot 1
		// gives index 2*3+1 = 7. A list of 7 items makes that slot INVISIBLE, which keeps its
		// space in the row.
		int issueViewIndexInRow = Integer.parseInt(issueView.getTag().toString());
		int viewIndexInListView = (currentRowPosition * numberOfIssuesPerRow) + issueViewIndexInRow;
		if (viewIndexInListView >= issueViewAdaptersList.size()) {
			issueView.setVisibility(View.INVISIBLE);
		} else {
			issueView.setVisibility(View.VISIBLE);
			issueView.fillViewWithData(issueViewAdaptersList.get(viewIndexInListView), lazyImageLoader);
			// Stored under a key so the plain slot-index tag read above survives when the row is
			// reused. The value adds the header count: with 2 header views, index 7 stores 9.
			issueView.setTag(R.string.order_in_listView, issueViewsInHeaderNumber + viewIndexInListView);
			issueView.setOnClickListener(onIssueClickListener);
		}
	}

	@SuppressLint("NewApi")
	private void animateListElementInsertion(int position, View convertView) {
		// Views at or after the last animated position start 500 pixels lower and slide up while
		// fading in over one second. Earlier positions only fade in.
		convertView.setTranslationY(mLastPosition <= position ? 500 : 0);
		convertView.setAlpha(0.0f);
		convertView.animate().setInterpolator(new DecelerateInterpolator(1)).translationY(0).alpha(1).setDuration(1000).setListener(null);
		mLastPosition = position;
	}

	public static class ContentsAdapterBuilder {

		private Context context;
		private List<IssueViewAdapter> issueViewAdaptersList;
		private View.OnClickListener onIssueClickListener;
		private int issueViewsInHeaderNumber;
		private int contentListLignsNumber;

		public ContentsAdapterBuilder(Context context) {
			this.context = context;
		}

		public ContentsAdapterBuilder issueViewAdaptersList(List<IssueViewAdapter> issueViewAdaptersList) {
			this.issueViewAdaptersList = issueViewAdaptersList;
			return this;
		}

		public ContentsAdapterBuilder issueViewsInHeaderNumber(int issueViewsInHeaderNumber) {
			this.issueViewsInHeaderNumber = issueViewsInHeaderNumber;
			return this;
		}

		public ContentsAdapterBuilder contentListLignsNumber(int contentListLignsNumber) {
			this.contentListLignsNumber = contentListLignsNumber;
			return this;
		}

		public ContentsAdapterBuilder onIssueClickListener(View.OnClickListener onIssueClickListener) {
			this.onIssueClickListener = onIssueClickListener;
			return this;
		}

		public ContentsAdapter build() {
			return new ContentsAdapter(this);
		}
	}

	/**
	 * Caches the cover lookups in the row view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		IssueViewCover issueView0, issueView1, issueView2, issueView3;
	}
}
