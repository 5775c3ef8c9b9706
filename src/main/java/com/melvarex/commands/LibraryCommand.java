/*
 * Opens the library screen from the side menu, timed against the sliding menu. Landscape shows the
 * screen at once. Portrait closes the menu and shows the screen either immediately or, when the
 * caller asks to wait, from onClosed once the menu has closed. The contentIsAlreadyShown flag
 * keeps onClosed from showing it a second time.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.slidingmenu.lib.SlidingMenu;

public class LibraryCommand implements SlidingMenu.OnClosedListener {

	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	Context context;

	public LibraryCommand(Context context) {
		super();
		this.context = context;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
		if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			showContent();
		} else if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			}
			// Showing now sets the flag, so the onClosed that follows the menu closing is a no-op.
			if (!waitTillMenuClosed) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	@Override
	public void onClosed() {
		if (!contentIsAlreadyShown) {
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	/**
	 * There is no tag check, so every call replaces the frame with a fresh LibraryScreenFragment.
	 */
	private void showContent() {
		String tag = GenericConst.OPEN_LIBRARY_ACTION;
		((Activity) context)
				.getFragmentManager()
				.beginTransaction()
				.replace(R.id.contents_frame, new LibraryScreenFragment(), tag)
				.commit();
	}

}
