package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.los.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*
 * Abstract ContentsView to extend in order to display a vertical list of issues and the details view of a selected issue
 */
public abstract class ContentsTemplateView extends ViewAnimator {


    /* UI */

    private TextView viewTitleTextView;
    private ImageView openMenuButton;

    ListView contentsListView;
    ContentsAdapter adapter;

    private IssueDetailsView issueDetailsView;
    private int numberOfIssuesPerRow;

    /* Div info */

    int listViewFirstVisibleElementIndex;

    int viewAnimatorVisibleIndex; // 0: the covers list; 1; the details page of clicked issue view
    public List<IssueViewCover.IssueViewAdapter> issueViewAdaptersListFromModel;

    int totalNumberOfIssuesToShow;

    abstract void initViewAfterInflation();

    int viewHeight;

    abstract int getNumberOfIssueViewInInHeader();

    // callback
    WeakReference<ContentsTemplateViewCallback> contentsViewCallbackWeakReference;

    public void setContentsViewCallback(ContentsTemplateViewCallback contentsViewCallback) {
        this.contentsViewCallbackWeakReference = new WeakReference<ContentsTemplateViewCallback>(contentsViewCallback);
    }

    View.OnClickListener onIssueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each issue view must carry its list position under the order_in_listView tag key. A
            // missing or non-numeric tag makes this line throw.
            final int viewIndexInListView = Integer.parseInt(v.getTag(R.string.order_in_listView).toString());

            // setContentsViewCallback must have been called before the first click. Clicks are
            // dropped once the callback has been collected.
            if (contentsViewCallbackWeakReference.get() != null) {
                contentsViewCallbackWeakReference.get().onIssueClicked(viewIndexInListView);
            }
        }
    };

    // callback
    public interface ContentsTemplateViewCallback {

        /**
         * Call method when user click on an issue view
         *
         * @param viewIndexInListView real position of the issue view according to contents list view (not only visible but all of the issue views attached to this list view)
         */
        public void onIssueClicked(int viewIndexInListView);

    }

    public IssueDetailsView getIssueDetailsView() {
        return issueDetailsView;
    }

    public ContentsTemplateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ContentsTemplateView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setUpViewComponentsAfterInflation();
    }

    private void setUpViewComponentsAfterInflation() {

        viewTitleTextView = (TextView) this.findViewById(R.id.title_text_view);
        openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        // The menu button is optional in the layout.
        if (openMenuButton != null) {
            openMenuButton.setOnClickListener(new OnClickListener() {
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
        contentsListView = (ListView) findViewById(R.id.contents_list_view);
        issueViewAdaptersListFromModel = new ArrayList<IssueViewCover.IssueViewAdapter>();
        issueDetailsView = (IssueDetailsView) findViewById(R.id.issue_details_view);

        // Read once at setup and used as a divisor below, so the resource value must be positive.
        numberOfIssuesPerRow = this.getResources().getInteger(R.integer.number_of_issues_per_lign);

        // Runs last so that subclasses can rely on the fields above being bound.
        initViewAfterInflation();
    }

    public void setViewTitle(String title) {
        viewTitleTextView.setText(title);
    }


    public void setTotalNumberOfIssuesToShow(int totalNumberOfIssuesToShow) {
        this.totalNumberOfIssuesToShow = totalNumberOfIssuesToShow;
    }

    /**
     * Create the list view adapter.
     *
     * @param issueViewAdaptersList List of the issues to show on the library view
     */
    public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {

        // set a list adapter to the content list view

        adapter = new ContentsAdapter.ContentsAdapterBuilder(getContext())
                .issueViewAdaptersList(issueViewAdaptersList)
                .issueViewsInHeaderNumber(getNumberOfIssueViewInInHeader())
                .contentListLignsNumber(getContentListLignsNumber(issueViewAdaptersList))
                .onIssueClickListener(onIssueClickListener)
                .build();

        contentsListView.setAdapter(adapter);

        contentsListView.setFriction(0.005F);
        // Returns the list to its first row, 5 pixels from the top, each time new data is set.
        contentsListView.smoothScrollToPositionFromTop(0, 5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stores the size from the height spec, not the measured height of this view.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        // Number of list rows, rounded up for a partial last row. With 4 per row, 10 issues give 3
        // rows, 8 give 2, and an empty list gives 0. A per-row value of 0 would throw
        // ArithmeticException.
        return (issueViewAdaptersList.size() % numberOfIssuesPerRow) > 0 ? (issueViewAdaptersList.size() / numberOfIssuesPerRow) + 1 : issueViewAdaptersList.size() / numberOfIssuesPerRow;
    }

    /**
     * Displays the details view for the selected issue
     */
    public void showDetailsView() {

        // ViewAnimator wraps around, so calling this while the last child is shown displays the
        // first one again.
        this.showNext();
    }

    /**
     * Displays the covers view (covers library)
     */
    public void showCoversView() {

        // Wraps around too: from the first child it shows the last one.
        this.showPrevious();
    }

    /**
     * @return 0 if covers are shown, 1 if details view is on screen
     */
    public int getShowingViewIndex() {
        return this.getDisplayedChild();
    }

    /**
     * Refreshes list after a search or after sorting issues
     */
    public void refreshListView(List<IssueViewCover.IssueViewAdapter> searchViewAdapters) {

        // The list is refilled in place, so holders of this list reference see the new content.
        // fillContentListWithData must have run first so that adapter is set.
        issueViewAdaptersListFromModel.clear();
        issueViewAdaptersListFromModel.addAll(searchViewAdapters);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the cover view at the desired position
     *
     * @param positionInListView index of desired issue view
     * @return the desired cover view, or null if its row is not visible
     */
    public IssueViewCover getIssueViewAtPosition(int positionInListView) {

        IssueViewCover mcv = null;

        // Row index of the issue. The header takes the first list row when it holds any issues.
        // For example, position 5 with 4 per row is row 1, or row 2 with a header.
        int lignNumber = positionInListView / numberOfIssuesPerRow;
        if (getNumberOfIssueViewInInHeader() > 0) {
            lignNumber++;
        }
        int first = contentsListView.getFirstVisiblePosition();
        int last = contentsListView.getLastVisiblePosition();

        if ((first <= lignNumber) && (last >= lignNumber)) {

            // getChildAt counts only attached rows, so the index is relative to the first visible
            // row.
            View listViewlign = contentsListView.getChildAt(lignNumber - first);

            // The column comes from the remainder. Every remainder of 3 or more falls to
            // cover_issue_view_3, so only up to four issues per row map to distinct views.
            if (positionInListView % numberOfIssuesPerRow == 0) {
                mcv = (IssueViewCover) listViewlign.findViewById(R.id.cover_issue_view_0);
            } else if (positionInListView % numberOfIssuesPerRow == 1) {
                mcv = (IssueViewCover) listViewlign.findViewById(R.id.cover_issue_view_1);
            } else if (positionInListView % numberOfIssuesPerRow == 2) {
                mcv = (IssueViewCover) listViewlign.findViewById(R.id.cover_issue_view_2);
            } else {
                mcv = (IssueViewCover) listViewlign.findViewById(R.id.cover_issue_view_3);
            }
        }

        return mcv;
    }
}
