/*
 * Shows the subscription screen in the contents frame. The fragment is tagged with the chosen
 * section, so the store and editor entries are told apart in the fragment manager.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.los.R;

public class SubscriptionCommand extends MenuCommand {

	public static enum SubscriptionSection {
		STORE, EDITOR
	};

	private SubscriptionSection subscriptionSection;

	public SubscriptionCommand(Context context,
			SubscriptionSection subscriptionSection) {
		super(context);
		this.subscriptionSection = subscriptionSection;
	}

	@Override
	public void showContent() {
		// There is no tag check here, so each trigger replaces the frame with a new fragment.
		String tag = subscriptionSection.name();
		((Activity) context)
				.getFragmentManager()
				.beginTransaction()
				.replace(R.id.contents_frame, new SubscriptionScreenFragment(),
						tag).commit();

	}

}
