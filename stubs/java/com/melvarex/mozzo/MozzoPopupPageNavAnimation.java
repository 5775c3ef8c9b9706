// Stand-in for the Mozzo page-reader library: slides the page navigator in or out. It is started
// on the controller and drives controller.slidePageNav from 0 to 1 (opening) or 1 to 0 (closing),
// asking for a new layout each frame; MozzoReaderController.onLayout places the navigator from it.
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoPopupPageNavAnimation extends Animation {
	private final MozzoReaderController controller;
	private final boolean opening;

	public MozzoPopupPageNavAnimation(MozzoReaderController controller, boolean opening) {
		this.controller = controller;
		this.opening = opening;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		controller.slidePageNav = opening ? interpolatedTime : 1f - interpolatedTime;
		controller.requestLayout();
	}
}
