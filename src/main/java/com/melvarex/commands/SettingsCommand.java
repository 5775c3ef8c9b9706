/*
 * Shows the settings screen in the contents frame whenever MenuCommand triggers showContent,
 * tagged with the settings action.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.SettingsScreenFragment;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;

public class SettingsCommand extends MenuCommand {

	public SettingsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String tag = GenericConst.OPEN_SETTINGS_ACTION;
		android.app.FragmentManager fragmentManager = ((Activity) context)
				.getFragmentManager();

		// Replacing only when no fragment carries the tag keeps a repeated trigger from rebuilding
		// the open settings screen.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(R.id.contents_frame,
							new SettingsScreenFragment(), tag).commit();
		}
	}

}
