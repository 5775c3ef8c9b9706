/*
 * Shows the about screen in the contents frame when MenuCommand triggers showContent, using the
 * credits action as the fragment tag.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;

public class CreditsCommand extends MenuCommand {

	public CreditsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String tag = GenericConst.OPEN_CREDITS_ACTION;
		android.app.FragmentManager fragmentManager = ((Activity) this.context)
				.getFragmentManager();
		// An existing fragment with this tag means the screen is already up, so nothing is
		// replaced.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			((Activity) this.context)
					.getFragmentManager()
					.beginTransaction()
					.replace(R.id.contents_frame, new AboutScreenFragment(),
							tag).commit();
		}
	}

}
