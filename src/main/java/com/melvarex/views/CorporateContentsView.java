/*
 * Adds a search mode and two sort toggles to the issue contents screen. None of these filter or
 * sort anything here: each click or edit is turned into a call on the registered
 * CorporateContentsViewCallback, held weakly so the view does not keep its owner alive. Search
 * mode swaps the title for a text field and shows or hides the soft keyboard. The layout pass then
 * re-centres the title between the left edge and the search button.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.los.R;

import java.lang.ref.WeakReference;

public class CorporateContentsView extends MagContentsView {

    /**
     * Looked up once in initViewAfterInflation; used to show and hide the keyboard when search
     * mode is switched.
     */
    private InputMethodManager inputMethodManager;

    // corporate callback
    private WeakReference<CorporateContentsViewCallback> corporateContentsViewCallbackWeakReference;

    public void setCorporateContentsViewCallback(
            CorporateContentsViewCallback corporateContentsViewCallback) {
        this.corporateContentsViewCallbackWeakReference = new WeakReference<CorporateContentsViewCallback>(
                corporateContentsViewCallback);
    }

    /* UI */

    private TextView titleTextView;
    private Button searchButton;
    private Button sortByDateButton;
    private Button sortByNameButton;

    private EditText searchEditText;

    /* Div info */

    private boolean isSearchActivated;

    /**
     * Each sort flag flips on every click of its button, so the first click sends true, the second
     * false, and so on.
     */
    private boolean reverseSortByDateOrder;
    private boolean reverseSortByNameOrder;

    public CorporateContentsView(Context context) {
        super(context);
    }

    public CorporateContentsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    public void initViewAfterInflation() {

        // initialisation of view components

        titleTextView = (TextView) this.findViewById(R.id.title_text_view);

        searchButton = (Button) this.findViewById(R.id.search_button);
        // The string tags set here are what onClickListener compares against to tell the three
        // buttons apart, since all three share one listener.
        searchButton.setTag(SEARCH_BUTTON_TAG);
        searchButton.setOnClickListener(onClickListener);

        sortByDateButton = (Button) this
                .findViewById(R.id.sort_by_date_button);
        sortByDateButton.setTag(SORT_BY_DATE_BUTTON_TAG);
        sortByDateButton.setOnClickListener(onClickListener);

        sortByNameButton = (Button) this
                .findViewById(R.id.sort_by_name_button);
        sortByNameButton.setTag(SORT_BY_NAME_BUTTON_TAG);
        sortByNameButton.setOnClickListener(onClickListener);

        searchEditText = (EditText) this.findViewById(R.id.search_edit_text);
        // Every edit, including the clear done in disableSearchMode, reaches the callback through
        // this watcher.
        searchEditText.addTextChangedListener(searchEditTextWatcher);

        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs last, after this class's own views are found and wired.
        super.initViewAfterInflation();
    }

    /* research activation */

    public boolean isSearchActivated() {
        return isSearchActivated;
    }

	/* handlers */

    /*
     * Handles clicks on the search button (switches the search mode on and off) and on the sort buttons
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // All three button actions are ignored once the callback has been collected or if none
            // was set.
            if (corporateContentsViewCallbackWeakReference.get() != null) {

                final String tag = v.getTag().toString();
                if (TextUtils.equals(tag, SEARCH_BUTTON_TAG)) {

                    if (!isSearchActivated) {

                        activateSearchMode();
                    } else { // deactivate

                        disableSearchMode();
                    }
                } else if (TextUtils.equals(tag, SORT_BY_DATE_BUTTON_TAG)) {

                    // The flag is flipped before the callback so it receives the new order; the
                    // button's selected state then mirrors that flag.
                    reverseSortByDateOrder = !reverseSortByDateOrder;
                    corporateContentsViewCallbackWeakReference.get().onSortByDateButtonClicked(reverseSortByDateOrder);

                    sortByDateButton.setSelected(reverseSortByDateOrder);
                } else if (TextUtils.equals(tag, SORT_BY_NAME_BUTTON_TAG)) {

                    reverseSortByNameOrder = !reverseSortByNameOrder;
                    corporateContentsViewCallbackWeakReference.get().onSortByNameButtonClicked(reverseSortByNameOrder);
                    sortByNameButton.setSelected(reverseSortByNameOrder);
                }
            }
        }
    };

    TextWatcher searchEditTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {


        }

        @Override
        public void afterTextChanged(Editable s) {

            // Sends the whole current text, not the changed range, on every edit.
            if (corporateContentsViewCallbackWeakReference.get() != null) {
                corporateContentsViewCallbackWeakReference.get().onSearchTextChanged(s.toString());
            }
        }
    };


    // corporate callback
    public interface CorporateContentsViewCallback {
        /**
         * Called when the user has activated / deactivated the search view
         *
         * @param searchActivated search mode state before the switch
         */
        public void onSearchActivated(boolean searchActivated);

        /**
         * Called when the user has changed the search text field
         *
         * @param searchText typed input by user
         */
        public void onSearchTextChanged(String searchText);

        /**
         * Called when the user has clicked on the "sort by date" button
         *
         * @param reverseSortByDateOrder tells if the date order is reversed
         */
        public void onSortByDateButtonClicked(boolean reverseSortByDateOrder);

        /**
         * Called when the user has clicked on the "sort by name" button
         *
         * @param reverseSortByNameOrder tells if the name order is reversed
         */
        public void onSortByNameButtonClicked(boolean reverseSortByNameOrder);
    }

	/*
     * Search methods
	 */

    public void disableSearchMode() {

        searchButton.setBackgroundResource(R.drawable.search_btn_selector);

        titleTextView.setVisibility(View.VISIBLE);
        // Clearing the text before hiding the field fires the watcher, so the callback gets an
        // empty search string before onSearchActivated.
        searchEditText.setText("");
        searchEditText.setVisibility(View.GONE);

        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

        // The callback receives the state before the switch: true here, false in
        // activateSearchMode, and the flag is flipped afterwards. Because the flag is toggled
        // rather than set, this is meant to be called only while search is on.
        corporateContentsViewCallbackWeakReference.get().onSearchActivated(
                isSearchActivated);
        isSearchActivated = !isSearchActivated;
    }

    private void activateSearchMode() {

        searchButton.setBackgroundResource(R.drawable.corporate_annuler);
        titleTextView.setVisibility(View.GONE);
        searchEditText.setVisibility(View.VISIBLE);
        // Focus is requested first so the keyboard attaches to the search field.
        searchEditText.requestFocus();
        inputMethodManager.showSoftInput(searchEditText, 0);

        corporateContentsViewCallbackWeakReference.get().onSearchActivated(
                isSearchActivated);
        isSearchActivated = !isSearchActivated;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int width = r - l;
        super.onLayout(changed, l, t, r, b);

        // Centres the title across the full width after the default layout. For example, with l =
        // 0, r = 1000 and a 400-pixel title, left is 300; with the search button at 900 and 100
        // wide, right is 850.
        final int titleTextViewLeft = l + (width - titleTextView.getMeasuredWidth()) / 2;
        final int titleTextViewTop = titleTextView.getTop();
        final int titleTextViewRight = searchButton.getLeft() - searchButton.getMeasuredWidth() / 2;
        final int titleTextViewBottom = titleTextView.getBottom();

        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);
        // Keeps the title selected, the state a marquee-ellipsized TextView needs in order to
        // scroll.
        titleTextView.setSelected(true);
    }

    /* button tags */
    private static final String SEARCH_BUTTON_TAG = "search_button";
    private static final String SORT_BY_DATE_BUTTON_TAG = "sort_by_date_button";
    private static final String SORT_BY_NAME_BUTTON_TAG = "sort_by_name_button";
}
