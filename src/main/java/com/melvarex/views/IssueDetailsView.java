/*
 * Shows an issue cover and an optional supplement cover side by side in a horizontally scrolling
 * strip, with a header above and one action button below. initView inflates the layout and wires
 * the listeners, then fillIssueDetailsViewWithData loads an IssueDetailsViewAdapter and resets the
 * view to the issue cover. When scrolling stops, the strip snaps to the nearer cover and the
 * button is restyled for that cover's state; the adapter's setters restyle it only while their
 * cover is the current one. onMeasure sizes the children from screen-relative factors and onLayout
 * stacks header, strip and button top to bottom.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.melvarex.widget.ObservableScrollView;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class IssueDetailsView extends ViewGroup {

    private LinearLayout contentsLinearLayout;
    private ObservableScrollView observableScrollView;
    public IssueViewXL supplementLayout;
    public IssueViewXL issueLayout;
    private TextView buyItemButton;
    private RelativeLayout headerLayout;
    private LazyImageLoader lazyImageLoader;
    /**
     * Fraction of the view height given to the scroll strip; read in initView from an integer
     * resource holding a percentage, so 70 becomes 0.7.
     */
    private double observableScrollViewHeightToScreenHeightFactor;
    /**
     * Width of the cover row as a multiple of the view width; set by orientation in initView, so
     * the row is wider than the screen and must scroll.
     */
    private double contentsLinearLayoutWidthToScreenWidthFactor;
    /**
     * Horizontal margin on the outer side of each cover, as a fraction of the view width.
     */
    private double issueAndSupplementMarginFactor;

    /**
     * Callbacks are held weakly, so this view does not keep its listeners alive; once a listener
     * is collected, its events are dropped.
     */
    private WeakReference<IssueDetailsViewCallback> issueDetailsViewCallbackWeakReference;
    private WeakReference<BackButtonCallback> backButtonCallbackWeakReference;
    public IssueDetailsViewAdapter issueDetailsViewAdapter;
    /**
     * Suffix appended to the BUY label; it is kept until the next two-argument setIssueState call
     * made while the issue cover is current.
     */
    private String textToAddToButtonState;
    /**
     * Which cover the strip rests on; it decides which adapter state the button shows and reports
     * on click.
     */
    private IssueType currentIssueType = IssueType.ISSUE;

    /**
     * Every constructor calls initView, so the children and listeners exist whichever way the view
     * is created.
     */
    public IssueDetailsView(Context context) {
        super(context);
        initView();
    }

    public IssueDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IssueDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setIssueDetailsViewCallback(IssueDetailsViewCallback issueDetailsViewCallback) {
        issueDetailsViewCallbackWeakReference = new WeakReference<>(issueDetailsViewCallback);
    }

    public void setBackButtonCallback(BackButtonCallback backButtonCallback) {
        backButtonCallbackWeakReference = new WeakReference<>(backButtonCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Must run before any measure or layout pass, because onMeasure and onLayout use the child
     * references and factors set here.
     */
    private void initView() {
        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children direct children, which onMeasure and
        // onLayout position by hand.
        inflater.inflate(R.layout.issue_details_layout, this, true);

        headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
        observableScrollView = (ObservableScrollView) findViewById(R.id.horizontal_scrollView);
        observableScrollView.setScrollViewListener(scrollViewListener);
        contentsLinearLayout = (LinearLayout) findViewById(R.id.contents_linear_layout);
        issueLayout = (IssueViewXL) findViewById(R.id.issue_layout);
        supplementLayout = (IssueViewXL) findViewById(R.id.supplement_layout);
        buyItemButton = (TextView) findViewById(R.id.buy_item_button);
        buyItemButton.setOnClickListener(onBuyButtonClickListener);

        // Integer division is avoided by dividing by 100.0, so a percentage such as 65 gives 0.65
        // rather than 0.
        observableScrollViewHeightToScreenHeightFactor = getResources().getInteger(
                R.integer.scroll_view_height_to_screen_height_factor) / 100.0;

        // Any orientation other than portrait or landscape leaves both factors at their default of
        // 0.0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentsLinearLayoutWidthToScreenWidthFactor = 1.6;
            issueAndSupplementMarginFactor = 0.1;

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentsLinearLayoutWidthToScreenWidthFactor = 1.3;
            issueAndSupplementMarginFactor = 0.175;
        }

        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);

        // findViewById returns null when the inflated layout has no such id, so the menu toggle is
        // wired only when the button exists.
        if (openMenuButton != null) {

            openMenuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the shared sliding menu: it closes when showing and opens otherwise.
                    SlidingMenu slidingMenu = MainFragment.getSlidingMenu();

                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.showContent();
                    } else {
                        slidingMenu.showMenu();
                    }

                }
            });

        }

        TextView goBackTextView = (TextView) findViewById(R.id.go_back_text_view);

        // The label is HTML-escaped before it is shown, so any markup characters in the string
        // resource appear as entities.
        goBackTextView.setText(TextUtils.htmlEncode(getContext().getString(R.string.go_back)));
        goBackTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (backButtonCallbackWeakReference.get() != null) {
                    backButtonCallbackWeakReference.get().onBackButtonPressedEventHandled();
                }
            }
        });
    }

    /**
     * Only onScrollStopped does work; per-pixel scroll changes are ignored.
     */
    ObservableScrollView.ScrollViewListener scrollViewListener = new ObservableScrollView.ScrollViewListener() {

        @Override
        public void onScrollStopped(final int x, final int y) {
            // Snap to whichever cover (issue or supplement) is closer once scrolling stops
            observableScrollView.post(new Runnable() {

                // Runs on the view's message queue after the scroll-stop callback has returned, so
                // the snap starts from the settled position.
                @Override
                public void run() {
                    // Snapping and the button update happen only when the adapter has a supplement
                    // cover URL; otherwise the strip stays where the user left it.
                    if (issueDetailsViewAdapter.supplementCoverURL != null) {
                        // With an issue cover 800 px wide, x = 500 passes the 400 px midpoint and
                        // scrolls by 300 to rest at 800 on the supplement, while x = 300 scrolls
                        // by -300 back to 0.
                        if (x > issueLayout.getWidth() / 2) {
                            observableScrollView.smoothScrollBy(issueLayout.getWidth() - x, y);
                            currentIssueType = IssueType.SUPPLEMENT;
                            setTextInBuyIssueButton(issueDetailsViewAdapter.supplementState);
                        } else {
                            observableScrollView.smoothScrollBy(-x, 0);
                            currentIssueType = IssueType.ISSUE;
                            setTextInBuyIssueButton(issueDetailsViewAdapter.issueState);
                        }
                    }
                }
            });
        }

        @Override
        public void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {

        }
    };

    /**
     * Appends the suffix to the current label with a space, so "Buy" and "(2.99)" give "Buy
     * (2.99)".
     */
    private void addTextToBuyButton() {
        buyItemButton.setText(String.format("%s %s", buyItemButton.getText(), textToAddToButtonState));
    }

    /**
     * Resets the primary background and white text first, so a grey CANCEL style does not carry
     * over to the next state.
     */
    private void setTextInBuyIssueButton(IssueState issueState) {

        buyItemButton.setBackgroundResource(R.drawable.rounded_corners_rectangle_primary_color_selector);
        buyItemButton.setTextColor(getResources().getColor(android.R.color.white));

        if (issueState == IssueState.BUY) {
            buyItemButton.setText(getResources().getString(R.string.buy));

            // A null or empty suffix leaves the BUY label unchanged; the suffix is appended for
            // whichever cover is current.
            if (textToAddToButtonState != null && !textToAddToButtonState.isEmpty()) {
                addTextToBuyButton();
            }

        } else if (issueState == IssueState.DOWNLOAD) {
            buyItemButton.setText(getResources().getString(R.string.download));
            buyItemButton.setTextColor(getResources().getColor(android.R.color.white));

        } else if (issueState == IssueState.CANCEL) {
            // Only CANCEL switches to the grey background.
            buyItemButton.setBackgroundResource(R.drawable.rounded_corners_rectangle_grey_color_selector);
            buyItemButton.setTextColor(getResources().getColor(android.R.color.white));
            buyItemButton.setText(getResources().getString(R.string.cancel));

        } else if (issueState == IssueState.READ) {
            buyItemButton.setText(getResources().getString(R.string.read));
        }
    }

    /**
     * Reports the state of the cover the strip rests on, so the listener acts on the issue or the
     * supplement accordingly; nothing is reported if no listener is set or it was collected.
     */
    View.OnClickListener onBuyButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (issueDetailsViewCallbackWeakReference.get() != null) {
                if (currentIssueType == IssueType.ISSUE) {
                    issueDetailsViewCallbackWeakReference.get().onButtonClicked(issueDetailsViewAdapter.issueState);
                } else {
                    issueDetailsViewCallbackWeakReference.get().onButtonClicked(issueDetailsViewAdapter.supplementState);
                }
            }
        }
    };

    /**
     * Loads a new item and always starts on the issue cover with the scroll reset to 0, so the
     * button matches the cover shown.
     */
    public void fillIssueDetailsViewWithData(IssueDetailsViewAdapter issueDetailsViewAdapter) {
        currentIssueType = IssueType.ISSUE;
        observableScrollView.scrollTo(0, 0);
        this.issueDetailsViewAdapter = issueDetailsViewAdapter;
        issueLayout.setCoverTitleTextViewText(issueDetailsViewAdapter.issueDescription);
        issueLayout.displayCover(lazyImageLoader, issueDetailsViewAdapter.issueCoverURL,
                issueDetailsViewAdapter.issueCoverTimestamp);

        // The supplement view is set to GONE when not shown, so the cover row then holds only the
        // issue cover.
        if (issueDetailsViewAdapter.showSupplement) {
            supplementLayout.setVisibility(View.VISIBLE);
            supplementLayout.setCoverTitleTextViewText(issueDetailsViewAdapter.supplementDescription);
            supplementLayout.displayCover(lazyImageLoader, issueDetailsViewAdapter.supplementCoverURL,
                    issueDetailsViewAdapter.supplementCoverTimestamp);

        } else {
            supplementLayout.setVisibility(View.GONE);
        }

        setTextInBuyIssueButton(issueDetailsViewAdapter.issueState);
    }

    /**
     * With a portrait view 1000 px wide, the cover row is 1600 px, each cover is 800 px, the issue
     * gets a 100 px left margin and the supplement a 100 px right margin.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The header is offered 2/35 of the view height as an UNSPECIFIED hint, so it may size to
        // its content; a height of 1750 gives a hint of 100.
        headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((screenViewHeight * 2) / 35, MeasureSpec.UNSPECIFIED));
        contentsLinearLayout.getLayoutParams().width = (int) (screenViewWidth * contentsLinearLayoutWidthToScreenWidthFactor);

        // Half the row width, so the two covers fill the row; the margins set below come on top of
        // that width.
        int issueLayoutWidth = (int) ((screenViewWidth * contentsLinearLayoutWidthToScreenWidthFactor) / 2.0);

        issueLayout.getLayoutParams().width = issueLayoutWidth;
        int issuelayoutLeftMargin = (int) (issueAndSupplementMarginFactor * screenViewWidth);
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) issueLayout.getLayoutParams();
        marginLayoutParams.setMargins(issuelayoutLeftMargin, 0, 0, 0);
        supplementLayout.getLayoutParams().width = issueLayoutWidth;
        marginLayoutParams = (MarginLayoutParams) supplementLayout.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, (int) (issueAndSupplementMarginFactor * screenViewWidth), 0);
        contentsLinearLayout.getLayoutParams().width = (int) (screenViewWidth * contentsLinearLayoutWidthToScreenWidthFactor);
        int observableScrollViewHeight = (int) (screenViewHeight * observableScrollViewHeightToScreenHeightFactor);

        observableScrollView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(observableScrollViewHeight, MeasureSpec.EXACTLY));

        // The button gets a fixed 180 by 40 dp size, converted to pixels for the device density.
        buyItemButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 180),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY));
        // The view always takes the full size it is offered, whatever its children measure.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public IssueType getCurrentIssueType() {
        return currentIssueType;
    }

    /**
     * Places children using their measured sizes from onMeasure, so a layout pass before measuring
     * finds zero sizes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int screenViewWidth = r - l;
        int screenViewHeight = b - t;

        headerLayout.layout(0, 0, screenViewWidth, headerLayout.getMeasuredHeight());

        int observableScrollViewLeft = 0;
        // The strip sits below the header, shifted down by one eighth of the spare height; with
        // 1000 px spare beneath the header and a 600 px strip, it starts 50 px below the header.
        int observableScrollViewTop = headerLayout.getBottom() +
                (screenViewHeight - headerLayout.getBottom() - observableScrollView.getMeasuredHeight()) / 8;
        int observableScrollViewRight = screenViewWidth;
        int observableScrollViewBottom = observableScrollViewTop + observableScrollView.getMeasuredHeight();

        observableScrollView.layout(observableScrollViewLeft, observableScrollViewTop, observableScrollViewRight, observableScrollViewBottom);

        // The button is centred horizontally and centred vertically in the space left below the
        // strip.
        int buyItemButtonLeft = (screenViewWidth - buyItemButton.getMeasuredWidth()) / 2;
        int buyItemButtonTop = observableScrollView.getBottom() +
                (screenViewHeight - observableScrollView.getBottom() - buyItemButton.getMeasuredHeight()) / 2;
        int buyItemButtonRight = buyItemButtonLeft + buyItemButton.getMeasuredWidth();
        int buyItemButtonBottom = buyItemButtonTop + buyItemButton.getMeasuredHeight();

        buyItemButton.layout(buyItemButtonLeft, buyItemButtonTop, buyItemButtonRight, buyItemButtonBottom);
    }

    public enum IssueType {
        ISSUE,
        SUPPLEMENT
    }

    public enum IssueState {
        DOWNLOAD,
        CANCEL,
        READ,
        BUY
    }

    /**
     * A non-static inner class, so its setters reach this view's current cover and button; it must
     * be created from an instance of the view.
     */
    public class IssueDetailsViewAdapter {
        public String issueCoverURL;
        public String supplementCoverURL;
        public String issueDescription;
        public boolean showSupplement;
        public String supplementDescription;
        public long issueCoverTimestamp;
        public long supplementCoverTimestamp;
        /**
         * Both states default to DOWNLOAD until set.
         */
        public IssueState issueState = IssueState.DOWNLOAD;
        public IssueState supplementState = IssueState.DOWNLOAD;

        public IssueState getIssueState() {
            return issueState;
        }

        /**
         * Stores the state and restyles the button only while the issue cover is current;
         * otherwise the new state shows after the next snap back to the issue.
         */
        public void setIssueState(IssueState issueState) {
            this.issueState = issueState;

            if (currentIssueType == IssueType.ISSUE) {
                setTextInBuyIssueButton(this.issueState);
            }
        }

        /**
         * The suffix is stored only while the issue cover is current; when the supplement is
         * current it is dropped and only the state is kept.
         */
        public void setIssueState(IssueState issueState, String textToAdd) {
            this.issueState = issueState;

            if (currentIssueType == IssueType.ISSUE) {
                textToAddToButtonState = textToAdd;
                setTextInBuyIssueButton(this.issueState);
            }
        }

        public IssueState getSupplementState() {
            return supplementState;
        }

        /**
         * Restyles the button only while the supplement cover is current.
         */
        public void setSupplementState(IssueState supplementState) {
            this.supplementState = supplementState;

            if (currentIssueType == IssueType.SUPPLEMENT) {
                setTextInBuyIssueButton(this.supplementState);
            }
        }
    }

    /**
     * Receives the state of the cover the strip rests on when the action button is tapped.
     */
    public interface IssueDetailsViewCallback {
        void onButtonClicked(IssueState issueState);
    }
}
