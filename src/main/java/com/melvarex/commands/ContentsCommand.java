/*
 * Shows the contents of one menu entry, timed against the sliding menu. In landscape the screen is
 * shown at once. In portrait the menu is closed, and the screen is shown either immediately or,
 * when waitTillMenuClosed is true, from onClosed after the menu has closed. The
 * contentIsAlreadyShown flag stops onClosed from adding the screen a second time.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;

public class ContentsCommand implements SlidingMenu.OnClosedListener {

	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	private MenuEntry menuEntry;
	Context context;

	public ContentsCommand(Context context, MenuEntry menuEntry) {
		super();
		this.context = context;
		this.menuEntry = menuEntry;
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
	 * commitAllowingStateLoss lets the change go through even after the activity has saved its
	 * state, where commit would throw.
	 */
	private void showContent() {
		// The tag joins a fixed prefix and the entry's action, so each entry's screen carries its
		// own tag.
		String tag = GenericConst.MENU_SCREEN_FRAGMENT_TAG
				+ menuEntry.entryAction;

		((Activity) context)
				.getFragmentManager()
				.beginTransaction()
				.replace(R.id.contents_frame,
						new MagContentsScreenFragment(menuEntry.entryAction),
						tag).commitAllowingStateLoss();
	}

}
