/*
 * Lays out a bookmarks panel whose children come from XML. The children are found by id on the
 * first measure or layout pass that can see them; until then, both passes do only the default
 * work. Adding and deleting go through the shared BookmarksManager and then refresh the adapter,
 * which rereads the current issue's list. A row tap asks the reader controller to jump to the page
 * and the owning menu to close. The menu and its controller are reached through weak references,
 * and adding or jumping does nothing once either is gone.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.los.R;
import com.melvarex.model.Bookmark;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.utils.BookmarksManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks panel of the reader menu. A text field and an add button bookmark the current page;
 * below them, the list of this issue's bookmarks. Tapping a row opens its page and closes the
 * menu, its delete icon removes it. Children are looked up by id and placed by hand; the
 * bookmarks are saved by FCReadActivity.onStop.
 */
public class FavorisMenuView extends ViewGroup {

    /**
     * Set by the owning menu. It is dereferenced without a null check, so it must be set before
     * the first click, row tap or row bind.
     */
    public WeakReference<FCReaderMenuView> fCReaderMenuViewWeakReference;

    private View            topBack;
    private EditText        favorisEditText;
    private ImageView       addFavorisButton;
    private ListView        favorisListView;
    private FavorisAdapter  favorisAdapter;
    /**
     * Becomes true once the children are found; after that, the lookup and listener setup never
     * run again.
     */
    private boolean         widgetsInitialized = false;

    public FavorisMenuView(Context context) {
        super(context);
        // Hidden until the menu slides it in.
        setVisibility(INVISIBLE);
    }

    public FavorisMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    /**
     * Called from both onMeasure and onLayout. The lookup repeats until the children are found.
     */
    private void initializeWidgets() {
        if (!widgetsInitialized) {
            topBack = findViewById(R.id.favoris_menu_top_back);
            favorisEditText = (EditText) findViewById(R.id.favoris_edit_text);
            addFavorisButton = (ImageView) findViewById(R.id.add_favoris_button);
            favorisListView = (ListView) findViewById(R.id.favoris_list_view);

            // Only topBack is tested; the other three children are used without null checks, so
            // they must exist alongside it.
            if (topBack != null) {
                widgetsInitialized = true;

                // The panel is dark, so the text is drawn light.
                favorisEditText.setTextColor(Color.WHITE);
                favorisEditText.setHintTextColor(getResources().getColor(R.color.text_light_grey));

                favorisAdapter = new FavorisAdapter();
                favorisListView.setAdapter(favorisAdapter);
                // First fill of the list, before any user action.
                favorisAdapter.refresh();

                addFavorisButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Null when the menu or its controller has been released; the tap then
                        // does nothing and leaves the typed text in place.
                        MozzoReaderController controller = getReaderController();
                        if (controller != null) {
                            // An empty text gives the default title.
                            String description = favorisEditText.getText().toString().trim();
                            if (description.length() == 0) {
                                description = getContext().getString(R.string.new_bookmark);
                            }
                            // The bookmark takes the page shown at the moment of the tap.
                            BookmarksManager.getBookmarksManager().addBookmark(description, controller.getCurrentPage());

                            // Cleared only after saving, so the next bookmark starts from an empty
                            // field.
                            favorisEditText.setText("");
                            hideKeyboard();
                            // Rereads the list, so the new bookmark appears at once.
                            favorisAdapter.refresh();
                        }
                    }
                });

                favorisListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FCReaderMenuView menuView = fCReaderMenuViewWeakReference.get();
                        MozzoReaderController controller = getReaderController();
                        if (menuView != null && controller != null) {
                            hideKeyboard();
                            // position indexes the adapter's current list, which refresh replaces
                            // after each add or delete.
                            controller.goToPage(favorisAdapter.getItem(position).pageNum, false);
                            // Closing comes after the jump request, so the page is already set
                            // when the menu goes.
                            menuView.closeMenu();
                        }
                    }
                });
            }
        }
    }

    private MozzoReaderController getReaderController() {
        FCReaderMenuView menuView = fCReaderMenuViewWeakReference.get();
        if (menuView == null) {
            return null;
        }
        // controller is itself a weak reference held by the menu, so either level can yield null.
        return menuView.controller.get();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the text field's window token; flag 0 requests no special
        // hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(favorisEditText.getWindowToken(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first, so the children are known before they are sized.
        initializeWidgets();

        // FCReaderMenuView measures this panel EXACTLY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without the children, only the default measure is done.
        if (!widgetsInitialized) {
            return;
        }

        // A 2.5% gap around the panels; the top panel is 20% of the panel width high, e.g. width
        // 480 gives a 12 px gap, a 456 px panel 91 px high and a 54 px add button.
        final int width = getMeasuredWidth();
        // height sets only the list size. For example, height 800 with a 91 px top panel and a 12
        // px gap leaves 800 - 91 - 36 = 673 px: one gap above the top panel, one between the
        // panels and one below the list.
        final int height = getMeasuredHeight();
        // All sizes use integer arithmetic and truncate. For example, width 500 gives gap 12,
        // panel 476, top panel 95 and button 57.
        final int gap = width * 25 / 1000;
        final int panelWidth = width - gap * 2;
        final int topBackHeight = panelWidth * 20 / 100;
        final int buttonSize = topBackHeight * 60 / 100;

        topBack.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(topBackHeight, MeasureSpec.EXACTLY));
        addFavorisButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        // The text field fills the top panel left of the button, as high as the button. Its text
        // is 40% of that height.
        favorisEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize * 0.4f);
        // The field's text size is set in px before it is measured, for example 21.6 px for a 54
        // px button. Its width is the panel minus the button and three gaps (one inside each panel
        // edge and one between field and button), for example 456 - 54 - 36 = 366, clamped at 0.
        favorisEditText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, panelWidth - buttonSize - gap * 3), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        // The list takes the rest of the height below the top panel.
        favorisListView.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - topBackHeight - gap * 3), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        initializeWidgets();
        if (!widgetsInitialized) {
            return;
        }

        // Same formula as in onMeasure, so positions match the sizes measured there.
        final int gap = getMeasuredWidth() * 25 / 1000;

        // The top panel sits one gap in from the left and top edges.
        topBack.layout(gap, gap, gap + topBack.getMeasuredWidth(), gap + topBack.getMeasuredHeight());

        // Text field on the left and button on the right of the top panel, both centred vertically.
        final int editTextTop = topBack.getTop() + (topBack.getMeasuredHeight() - favorisEditText.getMeasuredHeight()) / 2;
        // Centring splits the height difference. For example, a 91 px panel and a 54 px field put
        // the field 37 / 2 = 18 px below the panel top.
        favorisEditText.layout(topBack.getLeft() + gap,
                editTextTop,
                topBack.getLeft() + gap + favorisEditText.getMeasuredWidth(),
                editTextTop + favorisEditText.getMeasuredHeight());

        final int buttonTop = topBack.getTop() + (topBack.getMeasuredHeight() - addFavorisButton.getMeasuredHeight()) / 2;
        // Right-aligned one gap inside the panel's right edge.
        addFavorisButton.layout(topBack.getRight() - gap - addFavorisButton.getMeasuredWidth(),
                buttonTop,
                topBack.getRight() - gap,
                buttonTop + addFavorisButton.getMeasuredHeight());

        // The list starts one gap below the top panel.
        favorisListView.layout(gap,
                topBack.getBottom() + gap,
                gap + favorisListView.getMeasuredWidth(),
                topBack.getBottom() + gap + favorisListView.getMeasuredHeight());
    }

    /**
     * The current issue's bookmarks, in the order they were added. refresh() reads them again
     * from BookmarksManager.
     */
    private class FavorisAdapter extends BaseAdapter {

        /**
         * Replaced, not filled, by refresh; it starts empty, so the count is 0 before the first
         * refresh.
         */
        private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

        void refresh() {
            bookmarks = BookmarksManager.getBookmarksManager().getCurrentIssueBookmarks();
            // Makes the ListView rebind its rows to the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Bookmark getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a bookmark before them is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with the list as parent, for its layout params, but not attached; the
                // ListView adds the row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.favoris_item_layout, parent, false);
            }
            // final, so the delete listener below captures this row's bookmark.
            final Bookmark bookmark = bookmarks.get(position);

            ImageView pageImageView = (ImageView) convertView.findViewById(R.id.favori_page_image_view);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.favoris_title_text_view);
            TextView pageNumberTextView = (TextView) convertView.findViewById(R.id.page_number_text_view);
            ImageView deleteImageView = (ImageView) convertView.findViewById(R.id.delete_favoris_image_view);

            titleTextView.setText(bookmark.description);
            titleTextView.setTextColor(Color.WHITE);
            // Page indexes start at 0 with the cover, and are shown from 1 as in the page strip.
            pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmark.pageNum + 1));
            pageNumberTextView.setTextColor(getResources().getColor(R.color.text_light_grey));

            // Same mini thumbnail as the page strip. A recycled row drops the previous one first,
            // and a page that fails to load shows none.
            pageImageView.setImageBitmap(null);
            // Needs both a controller and an open file; otherwise the row keeps no thumbnail.
            MozzoReaderController controller = getReaderController();
            if (controller != null && controller.mzFile != null) {
                try {
                    MozzoBitmap mzBmp = controller.mzFile.getPage(bookmark.pageNum).getMiniThumb();
                    if (mzBmp != null) {
                        pageImageView.setImageBitmap(mzBmp.bmp);
                        mzBmp.lock = false;
                    }
                } catch (IOException ioe) {
                }
            }

            // A new listener is set on every bind, so a recycled row deletes the bookmark it shows
            // now, not an earlier one.
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookmarksManager.getBookmarksManager().removeBookmark(bookmark);
                    // After the removal, the list is reread and every row is bound again.
                    refresh();
                }
            });

            return convertView;
        }
    }
}
