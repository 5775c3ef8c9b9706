/*
 * Base for side-menu commands. The constructor registers the command as the shared sliding menu's
 * close listener. execute closes the menu in portrait and then shows the content, and onClosed
 * shows it again once the menu finishes closing, so showContent may run twice for one action.
 */
package com.melvarex.commands;

import android.content.Context;

import com.melvarex.controllers.MainFragment;
import com.slidingmenu.lib.SlidingMenu;

public abstract class MenuCommand implements SlidingMenu.OnClosedListener {

	Context context;
	private SlidingMenu slidingMenu;

	public MenuCommand(Context context) {
		super();
		this.context = context;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	public abstract void showContent();

	public void execute() {
		if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			}
		}
		showContent();
	}

	@Override
	public void onClosed() {
		showContent();
	}

}
