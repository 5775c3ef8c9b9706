/*
 * Runs each slide through the view's property animator, so a new call takes over from one already
 * running on the same view. Both directions move by the view's current height. The view must
 * therefore already be laid out, or getHeight is 0 and nothing moves.
 */
package com.melvarex.utils;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Slides a bottom view (the ad banner) in and out by its own height. Runs on the UI thread.
 */
public class ViewAnimation {

	/**
	 * In milliseconds, the unit setDuration takes.
	 */
	private static final long ANIMATION_DURATION = 300;

	/**
	 * Moves the view from one height below its place back to its place. The listener may be null;
	 * passing it (even null) replaces any listener left on the view's animator, so an earlier
	 * slide-down listener does not fire at the end of this one.
	 */
	public static void showUpView(View view, Animator.AnimatorListener animatorListener) {
		// Jumps below its place first, so the slide starts out of sight even when the view was
		// already showing.
		view.setTranslationY(view.getHeight());
		view.animate()
				.setInterpolator(new DecelerateInterpolator(2))
				.translationY(0f)
				.setDuration(ANIMATION_DURATION)
				.setListener(animatorListener);
	}

	/**
	 * Moves the view one height down, out of sight. Its visibility is left to the listener.
	 */
	public static void showDownView(View view, Animator.AnimatorListener animatorListener) {
		// Starts from the current translation, so a slide-down begun halfway through a slide-up
		// continues from where the view is.
		view.animate()
				.setInterpolator(new AccelerateInterpolator(2))
				.translationY(view.getHeight())
				.setDuration(ANIMATION_DURATION)
				.setListener(animatorListener);
	}
}
