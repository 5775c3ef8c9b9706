/*
 * Shows the associated-applications screen in the contents frame when MenuCommand triggers
 * showContent.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;

public class AssociatedApplicationsCommand extends MenuCommand {

	public AssociatedApplicationsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String tag = GenericConst.OPEN_ASSOCIATED_APPS_ACTION;
		android.app.FragmentManager fragmentManager = ((Activity) context)
				.getFragmentManager();

		// Skipped when a fragment with this tag already exists, so a second trigger, such as
		// execute followed by onClosed, leaves the open screen as it is.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(R.id.contents_frame, new ApplicationsScreenFragment(),
							tag).commit();
		}
	}

}
