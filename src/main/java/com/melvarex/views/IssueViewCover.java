/*
 * Shows one issue as a cover image centred in a view 1.52 times as tall as it is wide, with a
 * title above it, a state line below it, and an overlay on the cover for deletion or download
 * progress. fillViewWithData and the smaller setters only switch child visibility and content.
 * onMeasure sizes the children from this view's width and checks each overlay child's visibility
 * first. onLayout then places them from their measured sizes. coverImageViewWidth and
 * marginBetweenViews are written in onMeasure and read later, so layout depends on a measure pass
 * having run first.
 */
package com.melvarex.views;

import android.content.Context;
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

public class IssueViewCover extends ViewGroup {
	
	/**
	 * Plain data holder that fillViewWithData reads field by field. showIssueState starts true, so
	 * the state line shows unless the caller clears it.
	 */
	public static class IssueViewAdapter {
		public String coverURL;
		public long coverTimestamp;
		public String description;
		public String issueState;
		public boolean showIssueState = true;
		public boolean isInProgress;
		public String progressMessage;
		public boolean showProgressBar;
		public int progress;
		public boolean isInDeletionMode;
		public boolean isIssueBlurred;
	}
	
	/**
	 * The cover's maximum width in pixels, recomputed on each measure pass and used to size the
	 * title, state, progress and cover children.
	 */
	private int coverImageViewWidth;
	/**
	 * A quarter of the title's measured height. It is the gap between title, cover and state line,
	 * and between the rows of the progress block.
	 */
	private int marginBetweenViews;
	private TextView coverNameTextView;
	private TextView issueStateTextView;
	private ImageView coverImageView;
	private ImageView layerOverCoverImageView;
	private ImageView deleteItemCircle;
	private ImageView deleteItemIcon;
	private TextView progressMessageTextView;
	private ProgressBar progressBar;
	private TextView progressPercentageTextView;
	private int coverWidthToIssueViewWidthRatio = 80;
	
	
	public IssueViewCover(Context context) {
		super(context);
		initView();
	}

	public IssueViewCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styleAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.IssueStylable);
		// The cover width as a percentage of this view's width, defaulting to 80. Only this
		// constructor reads it; the others keep 80.
		coverWidthToIssueViewWidthRatio = styleAttributes.getInt(R.styleable.IssueStylable_coverWidthToIssueViewWidthRatio, 80);
		styleAttributes.recycle();
		initView();
	}
	
	public IssueViewCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * Inflates with this view as root and attached, so the layout's views become direct children
	 * that onMeasure and onLayout handle. Every constructor calls this, so no child field is null
	 * afterwards.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
		inflater.inflate( R.layout.issue_cover_layout, this, true);
		coverNameTextView = (TextView) findViewById(R.id.cover_title_text_view);
		coverImageView = (ImageView) findViewById(R.id.cover_image_view);
		issueStateTextView = (TextView) findViewById(R.id.issue_state_text_view);
		layerOverCoverImageView = (ImageView) findViewById(R.id.layer_over_cover_image_view);
		deleteItemCircle = (ImageView) findViewById(R.id.delete_item_circle);
		deleteItemIcon = (ImageView) findViewById(R.id.delete_item_icon);
		progressMessageTextView = (TextView) findViewById(R.id.progress_message_text_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressPercentageTextView = (TextView) findViewById(R.id.progress_number_text_view);
	}
	
	public void fillViewWithData(IssueViewAdapter issueViewAdapter, LazyImageLoader lazyImageLoader) {
		// ImageView.setAlpha(int) takes 0 to 255, so a blurred issue shows its cover at 90/255,
		// about 35% opacity.
		if( issueViewAdapter.isIssueBlurred ) {
			coverImageView.setAlpha(90);
		} else {
			coverImageView.setAlpha(255);
		}
		// Deletion mode wins over progress. This branch leaves deleteItemIcon's visibility as it
		// was, because showDeletionCheck switches it on its own.
		if( issueViewAdapter.isInDeletionMode ) {
			layerOverCoverImageView.setVisibility(View.VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.delete_icon_black_bg);
			deleteItemCircle.setVisibility(View.VISIBLE);
			progressMessageTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressPercentageTextView.setVisibility(View.GONE);
		} else if( issueViewAdapter.isInProgress ) {
			deleteItemCircle.setVisibility(View.GONE);
			deleteItemIcon.setVisibility(View.GONE);
			layerOverCoverImageView.setVisibility(View.VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
			progressMessageTextView.setVisibility(View.VISIBLE);
			progressMessageTextView.setText(issueViewAdapter.progressMessage);
			if( issueViewAdapter.showProgressBar ) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(issueViewAdapter.progress);
				progressPercentageTextView.setVisibility(View.VISIBLE);
				// With progress 42 this shows "42 %", since %% prints a literal percent sign.
				progressPercentageTextView.setText(String.format("%d %%", issueViewAdapter.progress));
			} else {
				progressBar.setVisibility(View.GONE);
				progressPercentageTextView.setVisibility(View.GONE);
			}
		} else {
			layerOverCoverImageView.setVisibility(View.GONE);
			progressMessageTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressPercentageTextView.setVisibility(View.GONE);
			deleteItemCircle.setVisibility(View.GONE);
			deleteItemIcon.setVisibility(View.GONE);
		}
		lazyImageLoader.DisplayImage(issueViewAdapter.coverURL, issueViewAdapter.coverTimestamp, coverImageView, R.drawable.cover);
		coverNameTextView.setText(issueViewAdapter.description);
		// Switching the state line GONE does not free its space. onMeasure measures it and
		// subtracts its height from the cover regardless of visibility, and onLayout always places
		// it.
		if( issueViewAdapter.showIssueState ) {
			issueStateTextView.setText(issueViewAdapter.issueState);
			issueStateTextView.setVisibility(View.VISIBLE);
		} else {
			issueStateTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns on the overlay, message, bar and percentage whatever the current mode. It leaves the
	 * message text and the delete circle and icon as they are.
	 */
	public void setProgress(int progress) {
		layerOverCoverImageView.setVisibility(View.VISIBLE);
		layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
		progressMessageTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(progress);
		progressPercentageTextView.setVisibility(View.VISIBLE);
		progressPercentageTextView.setText(String.format("%d %%", progress));
	}
	
	/**
	 * INVISIBLE keeps the line's measured space, so the cover stays the same size and position.
	 */
	public void hideIssueState() {
		issueStateTextView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Affects only the icon. The circle behind it is shown or hidden by fillViewWithData.
	 */
	public void showDeletionCheck(boolean show) {
		if( show ) {
			deleteItemIcon.setVisibility(View.VISIBLE);
		} else {
			deleteItemIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reports the check state from the icon's visibility, so the view itself is the only record of
	 * it.
	 */
	public boolean isDeletionCheckShown() {
		return deleteItemIcon.getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec's size is used, whatever its mode. Example: 200 px wide at ratio 80 gives
		// a cover width of 160 px and a height of 304 px.
		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The children share the height this view takes, 1.52 times its width, whatever the spec
		int selfHeight = (int) (selfWidth * 1.52);
		
		coverImageViewWidth = selfWidth * coverWidthToIssueViewWidthRatio / 100;
		
		// Title and state text may be up to the cover width. Their height is UNSPECIFIED, so
		// selfHeight/10 is no limit and long text can grow tall.
		coverNameTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(selfHeight/10, MeasureSpec.UNSPECIFIED));
		issueStateTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(selfHeight/10, MeasureSpec.UNSPECIFIED));
		marginBetweenViews = coverNameTextView.getMeasuredHeight()/4;
		// The cover gets what the two text lines and two margins leave. Example: title 40, state
		// 30, margin 10 in a 304 px view gives 304 - 70 - 20 = 214 px.
		int heightForCoverImageView = selfHeight - (coverNameTextView.getMeasuredHeight() + issueStateTextView.getMeasuredHeight()) - (marginBetweenViews * 2);
		// AT_MOST lets the cover come out smaller than 160 by 214. onLayout centres whatever size
		// it reports.
		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightForCoverImageView, MeasureSpec.AT_MOST));
		if( layerOverCoverImageView.getVisibility() == View.VISIBLE ) {
			// The overlay takes exactly the cover's measured size so that it lies over the cover
			// alone.
			layerOverCoverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		if( deleteItemCircle.getVisibility() == View.VISIBLE ) {
			// Circle and icon are both 80 dp squares, so the icon can sit exactly over the circle.
			deleteItemCircle.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}
		if( deleteItemIcon.getVisibility() == View.VISIBLE ) {
			deleteItemIcon.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}
		if( progressMessageTextView.getVisibility() == View.VISIBLE ) {
			// The message may use up to 80% of the cover width. The bar below it is exactly 90%
			// wide and 3 dp high.
			progressMessageTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth*8/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(selfHeight/10, MeasureSpec.UNSPECIFIED));
		}
		if( progressBar.getVisibility() == View.VISIBLE ) {
			progressBar.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth*9/10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));
		}
		if( progressPercentageTextView.getVisibility() == View.VISIBLE ) {
			// An UNSPECIFIED width lets the percentage text take its natural width.
			progressPercentageTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth/10, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(selfHeight/10, MeasureSpec.UNSPECIFIED));
		}
		// the issue view is 1.52 times as high as it is wide
		int heightForIssueViewCover = (int) (selfWidth * 1.52);
		setMeasuredDimension(selfWidth, heightForIssueViewCover);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int selfWidth = right - left;
    	int selfHeight = bottom - top;
    	
		// Centres the cover on both axes. The title and state line are then hung from its top and
		// bottom edges.
		int coverImageViewLeft = (selfWidth - coverImageView.getMeasuredWidth())/2;
    	int coverImageViewTop = (selfHeight - coverImageView.getMeasuredHeight())/2;
    	int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
    	int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
    	coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);
    	if( layerOverCoverImageView.getVisibility() == View.VISIBLE ) {
    		layerOverCoverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);
    	}
    	int coverNameTextViewLeft = (selfWidth - coverNameTextView.getMeasuredWidth())/2;
    	// getTop reads the bounds just set by coverImageView.layout, so the cover must be laid out
    	// before the title and state line.
    	int coverNameTextViewTop = coverImageView.getTop() - (coverNameTextView.getMeasuredHeight() + marginBetweenViews);
    	int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
    	int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
    	coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);
    	int issueStateTextViewLeft = (selfWidth - issueStateTextView.getMeasuredWidth())/2;
    	int issueStateTextViewTop = coverImageView.getBottom() + marginBetweenViews;
    	int issueStateTextViewRight = issueStateTextViewLeft + issueStateTextView.getMeasuredWidth();
    	int issueStateTextViewBottom = issueStateTextViewTop + issueStateTextView.getMeasuredHeight();
    	issueStateTextView.layout(issueStateTextViewLeft, issueStateTextViewTop, issueStateTextViewRight, issueStateTextViewBottom);
    	// The circle is centred in the view. The icon reuses the circle's rectangle, computed from
    	// the circle's measured size, so the two stack.
    	int deleteItemCircleLeft = (selfWidth - deleteItemCircle.getMeasuredWidth())/2;
    	int deleteItemCircleTop = (selfHeight - deleteItemCircle.getMeasuredHeight())/2;
    	int deleteItemCircleRight = deleteItemCircleLeft + deleteItemCircle.getMeasuredWidth();
    	int deleteItemCircleBottom = deleteItemCircleTop + deleteItemCircle.getMeasuredHeight();
    	if( deleteItemCircle.getVisibility() == View.VISIBLE ) {
    		deleteItemCircle.layout(deleteItemCircleLeft, deleteItemCircleTop, deleteItemCircleRight, deleteItemCircleBottom);
    	}
    	if( deleteItemIcon.getVisibility() == View.VISIBLE ) {
    		deleteItemIcon.layout(deleteItemCircleLeft, deleteItemCircleTop, deleteItemCircleRight, deleteItemCircleBottom);
    	}
    	// Adds all three progress children's measured heights and two margins to centre the block
    	// vertically. Example: 30 + 6 + 30 + 20 = 86 in a 304 px view puts the message top at 109.
    	int totalHeightOfProgressBlock = progressMessageTextView.getMeasuredHeight() + progressBar.getMeasuredHeight() + progressPercentageTextView.getMeasuredHeight() + marginBetweenViews*2;
    	if( progressMessageTextView.getVisibility() == View.VISIBLE ) {
    		int progressMessageTextViewLeft = (selfWidth - progressMessageTextView.getMeasuredWidth())/2;
        	int progressMessageTextViewTop = (selfHeight - totalHeightOfProgressBlock)/2;
        	int progressMessageTextViewRight = progressMessageTextViewLeft + progressMessageTextView.getMeasuredWidth();
        	int progressMessageTextViewBottom = progressMessageTextViewTop + progressMessageTextView.getMeasuredHeight();
        	progressMessageTextView.layout(progressMessageTextViewLeft, progressMessageTextViewTop, progressMessageTextViewRight, progressMessageTextViewBottom);
    	}
    	if( progressBar.getVisibility() == View.VISIBLE ) {
    		int progressBarLeft = (selfWidth - progressBar.getMeasuredWidth())/2;
        	// Hangs the bar from the message's bottom as set in this pass, so the message is laid
        	// out first.
        	int progressBarTop = progressMessageTextView.getBottom() + marginBetweenViews;
        	int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
        	int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
        	progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
    	}
    	if( progressPercentageTextView.getVisibility() == View.VISIBLE ) {
    		int progressPercentageTextViewLeft = (selfWidth - progressPercentageTextView.getMeasuredWidth())/2;
        	// Stacks the percentage under the bar's new bottom edge, which is why it is placed
        	// after the bar.
        	int progressPercentageTextViewTop = progressBar.getBottom() + marginBetweenViews;
        	int progressPercentageTextViewRight = progressPercentageTextViewLeft + progressPercentageTextView.getMeasuredWidth();
        	int progressPercentageTextViewBottom = progressPercentageTextViewTop + progressPercentageTextView.getMeasuredHeight();
        	progressPercentageTextView.layout(progressPercentageTextViewLeft, progressPercentageTextViewTop, progressPercentageTextViewRight, progressPercentageTextViewBottom);
    	}
	}

}
