package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;

/**
 * Displays an issue cover with its title and download progress bars. If the
 * issue is a supplement, a rotated supplement label is shown on its side.
 */
public class IssueViewXL extends ViewGroup {

    private TextView coverTitleTextView;
    private ImageView issueImageView;
    private ProgressBar issuePrimaryProgressBar;
    private TextView issuePrimaryProgressTextView;
    private ProgressBar issueSecondaryProgressBar;
    private TextView issueSecondaryProgressTextView;
    private TextView supplementTextView;
    private TextView waitingDownloadTextView;

    private int marginBetweenViews;
    private int issueImageViewWidth;
    private int availableHeightForImageView;

    private double imageViewWidthToLayoutWidthFactor;
    private boolean isXLCoverASupplement;

    public IssueViewXL(final Context context) {
        super(context);
        initView();
    }

    /**
     * Only this constructor reads the supplement flag; each constructor inflates the children.
     */
    public IssueViewXL(final Context context, final AttributeSet attributes) {
        super(context, attributes);

        final TypedArray typedArray = getContext().obtainStyledAttributes(attributes, R.styleable.IssueStylable);
        // Read from the XML attributes whether this cover is a supplement
        isXLCoverASupplement = typedArray.getBoolean(R.styleable.IssueStylable_isXLCoverASupplement, false);
        // The TypedArray is a pooled resource, so the flag is read before recycling and the array
        // is not touched afterwards.
        typedArray.recycle();

        initView();
    }

    public IssueViewXL(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * This initializes the display of the view with a cover program.
     */
    private void initView() {
        // Inflate layout in main container.
        final LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.issue_detail_cover_layout, this, true);

        coverTitleTextView = (TextView) findViewById(R.id.cover_title_text_view);
        issueImageView = (ImageView) findViewById(R.id.cover_image_view);

        // Initialize all progress bar and text and related stuffs.
        issuePrimaryProgressTextView = (TextView) findViewById(R.id.issue_primary_progress_text_view);
        issuePrimaryProgressBar = (ProgressBar) findViewById(R.id.issue_primary_progressBar);
        issueSecondaryProgressTextView = (TextView) findViewById(R.id.issue_secondary_progress_text_view);
        issueSecondaryProgressBar = (ProgressBar) findViewById(R.id.issue_secondary_progressBar);
        // Initialize the Supplement TEXT.
        supplementTextView = (TextView) findViewById(R.id.supplement_text_view);
        waitingDownloadTextView = (TextView) findViewById(R.id.waiting_download_text_view);

        // Any orientation other than portrait or landscape leaves the factor at 0. That measures
        // the cover, title and both progress bars at zero width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageViewWidthToLayoutWidthFactor = 0.85;
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageViewWidthToLayoutWidthFactor = 0.55;
        }
    }

    /**
     * Loads the cover image into the image view.
     *
     * @param lazyImageLoader
     * @param imageUrl
     * @param lastModifiedTimestampInMilis
     */
    public void displayCover(final LazyImageLoader lazyImageLoader, final String imageUrl, final long lastModifiedTimestampInMilis) {

        lazyImageLoader.DisplayImage(imageUrl, lastModifiedTimestampInMilis, issueImageView, R.drawable.cover);
    }

    /**
     * If show parameter is set to false, the progress bar and its text will
     * be not displayed.
     * 
     * @param show
     */
    public void showIssuePrimaryProgressBar(final boolean show) {
        // GONE rather than INVISIBLE matters because onLayout places this pair only when the text
        // view is VISIBLE. onMeasure still reserves height for both pairs either way.
        if (show) {
            issuePrimaryProgressTextView.setVisibility(View.VISIBLE);
            issuePrimaryProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            issuePrimaryProgressTextView.setVisibility(View.GONE);
            issuePrimaryProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set issue progressbar progress in 0-100%.
     * 
     * @param progress
     */
    public void setIssuePrimaryProgressBarProgress(final int progress) {
        // ProgressBar clamps the bar to its own range, but the text shows the raw number, so
        // values outside 0 to 100 appear as given.
        issuePrimaryProgressBar.setProgress(progress);
        // Update text percentage.
        issuePrimaryProgressTextView.setText(String.format(getResources().getString(R.string.loading_issue), progress));
    }

    /**
     * If show parameter is set to false, the progress bar and its text will
     * be not displayed.
     *
     * @param show
     */
    public void showIssueSecondaryProgressBar(final boolean show) {
        if (show) {
            issueSecondaryProgressTextView.setVisibility(View.VISIBLE);
            issueSecondaryProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            issueSecondaryProgressTextView.setVisibility(View.GONE);
            issueSecondaryProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set issue progressbar progress in 0-100%.
     *
     * @param progress
     */
    public void setIssueSecondaryProgressBarProgress(final int progress) {
        issueSecondaryProgressBar.setProgress(progress);
        // Update text percentage.
        issueSecondaryProgressTextView.setText(String.format(getResources().getString(R.string.loading_enrichments), progress));
    }

    /**
     * If waitingToDownload is set to true, a waiting for download overlay will
     * be displayed. If it is set to false, the overlay will be hidden.
     * 
     * @param waitingToDownload
     */
    public void setWaitingToDownloadOverlay(final boolean waitingToDownload) {
        // The overlay is measured and laid out only while VISIBLE. A hidden overlay keeps whatever
        // bounds it last had.
        if (waitingToDownload) {
            waitingDownloadTextView.setVisibility(View.VISIBLE);
        }
        else {
            waitingDownloadTextView.setVisibility(View.GONE);
        }
    }

    public void setCoverTitleTextViewText(final String title) {
        coverTitleTextView.setText(title);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // IN this over ridden method, we measure the views to be sure we know
        // all dimensions andthis way we will show the views without mesh and
        // everything in the right place.

        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example in portrait with a 1000 px wide spec: cover width 850 px and progress bar width
        // 680 px, which is 80% of the cover width.
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        // We get the size for an image in the view.
        issueImageViewWidth = (int) (specWidthSize * imageViewWidthToLayoutWidthFactor);

        // ///////////MEASUREMENTS///////////////////
        // Measure the title of the cover or enrichment.
        coverTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(issueImageViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(specHeightSize / 10, MeasureSpec.UNSPECIFIED));

        // Measure the progress bar, the text of the progress bar and its
        // progress.
        final int progressBarWidth = (int) ((specWidthSize * imageViewWidthToLayoutWidthFactor) * 0.8);

        // With UNSPECIFIED the given sizes are only hints. The text takes its own width and height
        // and may be wider than the bar below it.
        issuePrimaryProgressTextView.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.UNSPECIFIED));

        // Bars are forced to exactly 80% of the cover width and 3 dp high, whatever their
        // drawables ask for.
        issuePrimaryProgressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));

        issueSecondaryProgressTextView.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.UNSPECIFIED));

        issueSecondaryProgressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));

        // The margin is half the secondary text height, for example 40 px text gives a 20 px
        // margin. It is measured even while that text is GONE, so the margin never depends on
        // visibility.
        marginBetweenViews = issueSecondaryProgressTextView.getMeasuredHeight() / 2;

        // Calculate the available size for the cover image in height. This will
        // take into account the text title size and progress bar size and
        // margins
        // between them.

        availableHeightForImageView = (specHeightSize - (coverTitleTextView.getMeasuredHeight()
                + (issuePrimaryProgressTextView.getMeasuredHeight() * 2)
                + (issuePrimaryProgressBar.getMeasuredHeight() * 2)
                + (5 * marginBetweenViews)));

        // The cover box is the height left after the title, two progress texts, two bars and five
        // margins (title/cover, cover/text, text/bar, bar/text, text/bar). The primary sizes stand
        // in for the secondary ones, so both pairs must measure alike. Example: 1200 - (60 + 2*40
        // + 2*6 + 5*20) = 948 px. AT_MOST lets the cover come out smaller than this box; onLayout
        // then centres it inside the box.
        issueImageView.measure(
                MeasureSpec.makeMeasureSpec(issueImageViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(availableHeightForImageView, MeasureSpec.AT_MOST));

        // Measure the text label.
        supplementTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the pending layout if it's visible.
        if (waitingDownloadTextView.getVisibility() == View.VISIBLE) {
            // This must come after the cover is measured, because the overlay copies its exact
            // measured size.
            waitingDownloadTextView.measure(
                    MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        // ///////LAYOUT PARAMS///////////
        // Make the supplement text label to be visible if it's a supplement.
        if (isXLCoverASupplement) {
            // Visibility is set here, after the label was already measured, so the label always
            // has a size even while GONE.
            supplementTextView.setVisibility(View.VISIBLE);
        }
        else {
            supplementTextView.setVisibility(View.GONE);
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        // First layout the issueImageView.
        int x = right - left;
        int y = bottom - top;

        // Get dimensions for the image view.
        int childImageLeft = (x - issueImageView.getMeasuredWidth()) / 2;
        // The cover is centred horizontally and centred vertically inside its box below the title.
        // Example: box 948, cover 900, title 60, margin 20 gives top 60 + 20 + 24 = 104.
        int childImageTop = coverTitleTextView.getMeasuredHeight() + marginBetweenViews + ((availableHeightForImageView - issueImageView.getMeasuredHeight()) / 2);
        int childImageRight = childImageLeft + issueImageView.getMeasuredWidth();
        int childImageBottom = childImageTop + issueImageView.getMeasuredHeight();
        // The cover is placed first because the title, label and progress pairs read its
        // getTop/getBottom/getLeft.
        issueImageView.layout(childImageLeft, childImageTop, childImageRight, childImageBottom);

        // Layout the waiting download text view as the same Rect as the image
        // view
        if (waitingDownloadTextView.getVisibility() == View.VISIBLE) {
            // The overlay shares the cover's exact rectangle so it covers the image and nothing
            // else.
            waitingDownloadTextView.layout(childImageLeft, childImageTop, childImageRight, childImageBottom);
        }

        // ////////////////SUPPLEMENT//////////////////////
        // NOW layout the supplement text to the new image size and after the
        // constraint the image size!
        // check to see if we have a supplement and if it's the case place it
        // correctly in the view.
        if (isXLCoverASupplement) {
            // The text is placed on the left border of the issue cover and
            // rotated to 270 angle.
            supplementTextView.setRotation(270);

            // The label rotates about its pivot, the centre by default. These offsets move its
            // unrotated box so the rotated text sits on the cover's left edge. Example: a 150 px
            // wide label goes 90 px left of the cover and 100 px below its top.
            int childSupplementLeft = issueImageView.getLeft() - ((supplementTextView.getMeasuredWidth() * (60)) / 100);
            int childSupplementTop = issueImageView.getTop() + ((supplementTextView.getMeasuredWidth() * 2) / 3);
            int childSupplementRight = childSupplementLeft + supplementTextView.getMeasuredWidth();
            int childSupplementBottom = childSupplementTop + supplementTextView.getMeasuredHeight();
            supplementTextView.layout(childSupplementLeft, childSupplementTop, childSupplementRight, childSupplementBottom);
        }

        // Compute the position of the title text.
        int childTitleTextLeft = (x - coverTitleTextView.getMeasuredWidth()) / 2;
        // The title sits one margin above the cover. With the numbers above: 104 - (60 + 20) = 24,
        // the same as the half of the unused box height.
        int childTitleTextTop = issueImageView.getTop() - (coverTitleTextView.getMeasuredHeight() + (marginBetweenViews));
        int childTitleTextRight = childTitleTextLeft + coverTitleTextView.getMeasuredWidth();
        int childTitleTextBottom = childTitleTextTop + coverTitleTextView.getMeasuredHeight();

        coverTitleTextView.layout(childTitleTextLeft, childTitleTextTop, childTitleTextRight, childTitleTextBottom);

        // ///////////////////////
        // If progress bar is visible then we display it.
        if (issuePrimaryProgressTextView.getVisibility() == View.VISIBLE) {
            int childProgressTextLeft = (x - issuePrimaryProgressTextView.getMeasuredWidth()) / 2;
            int childProgressTextTop = issueImageView.getBottom() + marginBetweenViews;
            int childProgressTextRight = childProgressTextLeft + issuePrimaryProgressTextView.getMeasuredWidth();
            int childProgressTextBottom = childProgressTextTop + issuePrimaryProgressTextView.getMeasuredHeight();

            issuePrimaryProgressTextView.layout(childProgressTextLeft, childProgressTextTop, childProgressTextRight, childProgressTextBottom);

            int childProgressBarLeft = (x - issuePrimaryProgressBar.getMeasuredWidth()) / 2;
            int childProgressBarTop = issuePrimaryProgressTextView.getBottom() + marginBetweenViews;
            int childProgressBarRight = childProgressBarLeft + issuePrimaryProgressBar.getMeasuredWidth();
            int childProgressBarBottom = childProgressBarTop + issuePrimaryProgressBar.getMeasuredHeight();
            issuePrimaryProgressBar.layout(childProgressBarLeft, childProgressBarTop, childProgressBarRight, childProgressBarBottom);
        }

        // If second progress bar is visible then we display it.
        if (issueSecondaryProgressTextView.getVisibility() == View.VISIBLE) {
            int childProgressTextLeft = (x - issueSecondaryProgressTextView.getMeasuredWidth()) / 2;
            // The secondary text is placed from the primary bar's bottom. When the primary pair is
            // hidden, that bar keeps whatever bounds it last received.
            int childProgressTextTop = issuePrimaryProgressBar.getBottom() + marginBetweenViews;
            int childProgressTextRight = childProgressTextLeft + issueSecondaryProgressTextView.getMeasuredWidth();
            int childProgressTextBottom = childProgressTextTop + issueSecondaryProgressTextView.getMeasuredHeight();

            issueSecondaryProgressTextView.layout(childProgressTextLeft, childProgressTextTop, childProgressTextRight, childProgressTextBottom);

            int childProgressBarLeft = (x - issueSecondaryProgressBar.getMeasuredWidth()) / 2;
            int childProgressBarTop = issueSecondaryProgressTextView.getBottom() + marginBetweenViews;
            int childProgressBarRight = childProgressBarLeft + issueSecondaryProgressBar.getMeasuredWidth();
            int childProgressBarBottom = childProgressBarTop + issueSecondaryProgressBar.getMeasuredHeight();
            issueSecondaryProgressBar.layout(childProgressBarLeft, childProgressBarTop, childProgressBarRight, childProgressBarBottom);
        }
    }
}
