/*
 * Shows the magazine contents list with an optional ad banner, a share button and an animated
 * header holding the first issues. Each data fill first decides whether the header is shown. It
 * then hands the first header slots' worth of adapters to the header and passes the rest to the
 * parent list. Position lookups use the same header count: positions below it come from the
 * header, others are shifted down for the parent. The header is inflated and added to the list
 * once, then only hidden or shown.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ViewAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MagContentsView extends ContentsTemplateView {

    /**
     * Read by shareButtonClickListener; set through setShareButtonCallback.
     */
    private WeakReference<ShareButtonCallback> backButtonCallbackWeakReference;

    // View displaying a fcad if there is any
    private FCAdView bannerView;

    // Boolean used to define if the current model contains an A LA UNE publication
    public boolean showALaUneHeader;
    /**
     * Null until the header is first needed; afterwards reused across fills.
     */
    private ContentsListViewHeader animatedHeaderView;
    /**
     * Set in showHeaderViewIfEnoughPublications and read by getNumberOfIssueViewInInHeader, so a
     * fill must run before header-based lookups.
     */
    private boolean showHeader;

    public MagContentsView(Context context) {
        super(context);
    }

    public MagContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void initViewAfterInflation() {
        String fcadAdId = AppParameters.FCAD_ID_BANNER;
        bannerView = (FCAdView) findViewById(R.id.banner_fcad);

        // Without a banner in the layout, no campaign starts, the scroll listener gets null and
        // the line count gains nothing.
        if (bannerView != null) {
            // Requires the context to be an Activity whose contents_frame holds a
            // MagContentsScreenFragment.
            MagContentsScreenFragment contentsScreenFragment = (MagContentsScreenFragment) ((Activity) getContext()).getFragmentManager().findFragmentById(R.id.contents_frame);
            // The listener is set first: the campaign's answer comes on another thread, at once if it is quick.
            bannerView.setFCAdViewListener(contentsScreenFragment);
            bannerView.configureAndStartCampaign(fcadAdId, GenericConst.FCAD_SERVER_URL);
        }

        // Setup a scroll listener on the listView
        ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener(bannerView);
        contentsListView.setOnScrollListener(onScrollListener);

        View shareButton = findViewById(R.id.share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(shareButtonClickListener);
        }
    }

    // One more line is needed when a banner is displayed
    @Override
    int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        // For example, 10 lines from the parent become 11 when a banner exists.
        return bannerView != null ? super.getContentListLignsNumber(issueViewAdaptersList) + 1 : super.getContentListLignsNumber(issueViewAdaptersList);
    }

    // Every time we get new Data, the header is refreshed at the same time
    @Override
    public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {

            // Runs first because it sets showHeader and creates the header used below.
            showHeaderViewIfEnoughPublications(issueViewAdaptersList);

            List<IssueViewCover.IssueViewAdapter> issueViewAdaptersMinusShownInHeader;
            if (showHeader) {
                // Duplicate list in order not to remove issues from the model
                issueViewAdaptersMinusShownInHeader = new ArrayList<IssueViewCover.IssueViewAdapter>();

                // Fulfill header with the data
                if (!animatedHeaderView.issueViewAdapters.isEmpty()) {
                    // Emptied so that a refill does not append to the previous header issues.
                    animatedHeaderView.issueViewAdapters.clear();
                }
                // Takes at most the header capacity: with room for 3 and 10 adapters, items 0 to 2
                // go to the header.
                for (int j = 0; j < getNumberOfIssueViewInInHeader() && j < issueViewAdaptersList.size(); j++) {
                    animatedHeaderView.issueViewAdapters.add(issueViewAdaptersList.get(j));
                }
                animatedHeaderView.fillViewWithData();

                // Starts after what the header took, so with 3 in the header, items 3 to 9 (7
                // adapters) go to the list.
                for (int i = animatedHeaderView.issueViewAdapters.size(); i < issueViewAdaptersList.size(); i++) {
                    issueViewAdaptersMinusShownInHeader.add(issueViewAdaptersList.get(i));
                }
            } else {
                issueViewAdaptersMinusShownInHeader = issueViewAdaptersList;
            }

            super.fillContentListWithData(issueViewAdaptersMinusShownInHeader);
    }

    // Hide or show the header of the list view if there is enough issues downloaded
    private void showHeaderViewIfEnoughPublications(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        int minimumNumberOfIssuesToShowHeader = getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header);
        // Both checks are strict: a minimum of 4 needs at least 5 issues in total and 5 in this
        // list.
        showHeader = minimumNumberOfIssuesToShowHeader < totalNumberOfIssuesToShow && minimumNumberOfIssuesToShowHeader < issueViewAdaptersList.size();

        if (showHeader) {

            // The header is added only once; its layout (A LA UNE or grid) is chosen at that first
            // inflation from showALaUneHeader.
            if (contentsListView.getHeaderViewsCount() == 0) {

                // Prepare view creation
                if (showALaUneHeader) {
                    animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_a_la_une_header, null);
                }
                else {
                    animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_grid_header, null);
                }

                contentsListView.addHeaderView(animatedHeaderView);

            }

            animatedHeaderView.hideView(false);
            animatedHeaderView.setOnIssueClickListener(onIssueClickListener);
        }
        else if (animatedHeaderView != null) {
            // Hidden rather than removed, so it stays attached to the list.
            animatedHeaderView.hideView(true);
        }

    }

    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        backButtonCallbackWeakReference = new WeakReference<>(shareButtonCallback);
    }


    OnClickListener shareButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (backButtonCallbackWeakReference.get() != null) {
                backButtonCallbackWeakReference.get().onShareButtonPressed();
            }
        }
    };

    @Override
    int getNumberOfIssueViewInInHeader() {
        return showHeader ? animatedHeaderView.getNumberOfIssueViewsInHeader() : 0;
    }

    @Override
    public IssueViewCover getIssueViewAtPosition(int position) {
        // Positions inside the header range return the header's view. Others go to the parent
        // shifted by the header count; with 3 in the header, position 5 becomes 2.
        if (position != -1 && position < getNumberOfIssueViewInInHeader() && animatedHeaderView != null) {
            return animatedHeaderView.issueViewsArray.get(position);
        }
        else {
            return super.getIssueViewAtPosition(position - getNumberOfIssueViewInInHeader());
        }
    }

    public void setBannerVisibilityToVisible() {
        // Alpha 0 lets the banner take part in layout while staying invisible until
        // displayBannerViewWithAnimation.
        bannerView.setAlpha(0f);
        bannerView.setVisibility(VISIBLE);
    }

    public void displayBannerViewWithAnimation() {
        // Opacity is restored before the show animation runs.
        bannerView.setAlpha(1f);
        ViewAnimation.showUpView(bannerView, null);
    }
}
