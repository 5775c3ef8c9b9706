/*
 * Adds a delete mode to the contents list: one button enters the mode, then, while in it, asks the
 * registered callback to delete the selected issues, and a cancel state leaves it. The button's
 * tag holds the shown string (delete or cancel), and the click listener branches on that tag. So
 * setDelitionButtonState and the mode flag must change together. Entering or leaving the mode sets
 * isInDeletionMode on every adapter in issueViewAdaptersListFromModel, then refreshes the list
 * adapter so rows redraw.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvarex.los.R;

import java.lang.ref.WeakReference;

public class LibraryView extends ContentsTemplateView {

    /**
     * State the button is switched to: CANCEL while delete mode is shown, DELETE once it is
     * hidden.
     */
    public enum DelitionState {
        CANCEL, DELETE;
    }

    public interface LibraryViewCallback {
        void onDeleteSelectedIssuesButtonClicked();
    }

    private View deleteButton;
    private TextView deleteButtonTextView;

    // Switch library to delete mode leads to change component on top of the screen. This attribute
    // holds information of this state.
    private boolean isInDelitionMode;

    /**
     * Held weakly so this view does not keep the callback's owner alive.
     */
    private WeakReference<LibraryViewCallback> libraryViewCallbackWeakReference;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLibraryViewCallback(LibraryViewCallback libraryViewCallback) {
        this.libraryViewCallbackWeakReference = new WeakReference<>(libraryViewCallback);
    }

    @Override
    public void initViewAfterInflation() {
        deleteButton = findViewById(R.id.delete_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(deleteButtonOnClickListener);
            // The tag starts as the delete string, so the first click enters delete mode.
            deleteButton.setTag(getContext().getString(R.string.delete));
        }

        deleteButtonTextView = (TextView) findViewById(R.id.delete_button_text_view);

        // Setup a scroll listener on the listView
        ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener();
        contentsListView.setOnScrollListener(onScrollListener);
    }

    OnClickListener deleteButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tag delete in mode asks the callback to delete; tag delete out of mode enters the
            // mode; tag cancel leaves it. The tag is compared with localized strings, so it must
            // match what setDelitionButtonState writes.
            if (TextUtils.equals(view.getTag().toString(), getContext().getString((R.string.delete)))) {
                if (isInDelitionMode) {
                    if (libraryViewCallbackWeakReference != null) {
                        libraryViewCallbackWeakReference.get().onDeleteSelectedIssuesButtonClicked();
                    }
                }
                else {
                    showDelitionViewMode();
                }
            }
            else if (TextUtils.equals(view.getTag().toString(), getContext().getString(R.string.cancel))) {
                hideDelitionViewMode();
            }
        }
    };

    public void showDelitionViewMode() {
        // Adapter flags change before notifyDataSetChanged so the rebound rows show the deletion
        // state.
        for (IssueViewCover.IssueViewAdapter issueViewAdapter : issueViewAdaptersListFromModel) {
            issueViewAdapter.isInDeletionMode = true;
        }

        setDelitionButtonState(DelitionState.CANCEL);

        this.isInDelitionMode = true;

        this.adapter.notifyDataSetChanged();
    }

    public void hideDelitionViewMode() {
        setDelitionButtonState(DelitionState.DELETE);

        for (IssueViewCover.IssueViewAdapter issueViewAdapter : issueViewAdaptersListFromModel) {
            issueViewAdapter.isInDeletionMode = false;
        }

        this.isInDelitionMode = false;

        this.adapter.notifyDataSetChanged();

    }

    /**
     * @param delitionButtonState
     */
    public void setDelitionButtonState(DelitionState delitionButtonState) {
        // Selected state, tag and label move together: DELETE gives unselected with the delete
        // tag, CANCEL gives selected with the cancel tag. The label view is optional in the
        // layout.
        if (delitionButtonState == DelitionState.DELETE) {
            deleteButton.setSelected(false);
            deleteButton.setTag(getContext().getString(R.string.delete));

            if (deleteButtonTextView != null) {
                deleteButtonTextView.setText(getContext().getString(R.string.delete));
            }
        }

        else {
            deleteButton.setSelected(true);
            deleteButton.setTag(getContext().getString(R.string.cancel));

            if (deleteButtonTextView != null) {
                deleteButtonTextView.setText(getContext().getString(R.string.cancel));
            }
        }
    }

    public boolean isInDelitionMode() {
        return isInDelitionMode;
    }

    @Override
    int getNumberOfIssueViewInInHeader() {
        // The library list has no header issue views, so positions are not shifted.
        return 0;
    }
}
