/*
 * Shows an animated splash screen: a full-size background, a main logo that plays a zoom-out
 * animation, then three views that slide up and fade in one after another, and finally a progress
 * bar. When the zoom-out ends, its listener starts a Timer task that runs every 200 ms and passes
 * the next view in animatedView to animateViewEnterFromBottom on the UI thread. The listener on
 * the last view's animator reveals the progress bar and notifies the registered callback.
 * onMeasure sizes each child from fractions of this view's size, chosen by orientation and the
 * tablet flag, and onLayout stacks the children centred horizontally.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.utils.Utils;
import com.melvarex.widget.OpenSansTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * No child views are created here; the inflated layout must supply all six ids that initView looks
 * up.
 */
public class SplashScreenView extends ViewGroup {

	private ImageView splashBackgroundImageView;
	private ImageView logoImageView;
	private ImageView separatorImageView;
	private ImageView logoMozzoImageView;
	private ProgressBar progressBar;

	/**
	 * Insertion order is the reveal order. animatedViewsCounter indexes the next view to reveal
	 * and is only read and changed on the UI thread.
	 */
	private ArrayList<View> animatedView;
	private int animatedViewsCounter;
	private TextView digitalPublishingTextView;
	private Timer timer;

	/**
	 * Held weakly so this view does not keep the callback's owner alive.
	 */
	private WeakReference<SplashScreenViewCallBack> splashScreenWeakReference;

	private double logoMarginTopToScreenHeightFactor;

	public SplashScreenView(Context context) {
		super(context);
	}

	public SplashScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views can only be found once inflation has finished, so the lookups happen here
		// rather than in the constructors.
		initView();
	}

	/**
	 * Set Callback for the splash screen
	 * 
	 * @param splashScreenViewCallBack
	 */
	public void setSplashScreenCallBack(SplashScreenViewCallBack splashScreenViewCallBack) {
		splashScreenWeakReference = new WeakReference<SplashScreenViewCallBack>(splashScreenViewCallBack);
	}

	public void initView() {
		splashBackgroundImageView = (ImageView) findViewById(R.id.splash_background_image_view);
		logoImageView = (ImageView) findViewById(R.id.logo_image_view);
		Animation zoomOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out);
		zoomOutAnimation.setAnimationListener(logoZoomAnimationListener);
		logoImageView.setAnimation(zoomOutAnimation);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// MULTIPLY tints the indeterminate spinner drawable with the primary colour.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

		animatedView = new ArrayList<View>();
		digitalPublishingTextView = (OpenSansTextView) findViewById(R.id.digital_publishing_text_view);
		animatedView.add(digitalPublishingTextView);
		separatorImageView = (ImageView) findViewById(R.id.separator_image_view);
		animatedView.add(separatorImageView);
		logoMozzoImageView = (ImageView) findViewById(R.id.logo_mozzo_image_view);
		animatedView.add(logoMozzoImageView);
		timer = new Timer();

		logoImageView.animate();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			logoMarginTopToScreenHeightFactor = 0.1;
		}

	}

	/**
	 * Zoom out logo animation
	 */
	Animation.AnimationListener logoZoomAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Zero delay and a 200 ms period, so the first view starts at once and each later view
			// starts 200 ms after the one before.
			timer.schedule(animationTimerTask, 0, 200);
		}
	};

	/**
	 * launches the animation for blocs
	 */
	TimerTask animationTimerTask = new TimerTask() {
		public void run() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					// With three views, the ticks at 0, 200 and 400 ms reveal indices 0, 1 and 2.
					// The tick at 600 ms finds the counter at 3 and stops the timer.
					if (animatedViewsCounter >= animatedView.size()) {
						timer.cancel();
					} else {
						animateViewEnterFromBottom(animatedView.get(animatedViewsCounter));
						animatedViewsCounter++;
					}
				}
			});
		}
	};

	/**
	 * Listener on the last animated view: shows the progress bar and notifies the callback
	 */
	Animator.AnimatorListener myMozzoLogoAnimatorListener = new Animator.AnimatorListener() {
		public void onAnimationStart(Animator animation) {
		}

		public void onAnimationRepeat(Animator animation) {

		}

		public void onAnimationEnd(Animator animation) {
			progressBar.setVisibility(View.VISIBLE);
			// The callback may already have been collected, so it is only called while the
			// reference still holds it.
			if (splashScreenWeakReference.get() != null) {
				splashScreenWeakReference.get().splashAnimationFinished();
			}
		}

		public void onAnimationCancel(Animator animation) {

		}
	};

	/**
	 * launches the animation for blocs
	 */
	private void animateViewEnterFromBottom(View v) {
		// Each view starts 500 px below its laid-out position and fully transparent, then eases
		// into place over 300 ms.
		float initialTranslation = 500;
		v.setVisibility(View.VISIBLE);
		v.setTranslationY(initialTranslation);
		v.setAlpha(0.0f);
		ViewPropertyAnimator viewPropertyAnimator = v.animate();
		viewPropertyAnimator.setInterpolator(new DecelerateInterpolator(2))
				.translationY(0).alpha(1.0f).setDuration(300);

		// The counter is incremented only after this call returns, so it equals size - 1 exactly
		// when the last view is being animated. Only that animator gets the listener that ends the
		// sequence.
		if (animatedViewsCounter >= animatedView.size() - 1) {
			viewPropertyAnimator.setListener(myMozzoLogoAnimatorListener);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		splashBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		int fittingWidth = 0;
		int fittingHeight = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (MainActivity.DEVICE_IS_A_TABLET) {
				// Example: a 1080 x 1920 portrait phone gives a logo box of 1080*15/22 = 736 by
				// 1920*15/35 = 822. On a tablet of the same size it is 490 by 548. If the
				// orientation is neither portrait nor landscape, the logo is measured at 0 x 0.
				fittingWidth = w * 10 / 22;
				fittingHeight = h * 10 / 35;
			} else {
				fittingWidth = w * 15 / 22;
				fittingHeight = h * 15 / 35;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fittingWidth = w * 10 / 35;
			fittingHeight = h * 10 / 22;
		}
		logoImageView.measure(MeasureSpec.makeMeasureSpec(fittingWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(fittingHeight, MeasureSpec.EXACTLY));
		// Both bounds come from the width, so the spinner keeps roughly the same size whichever
		// way the screen is turned.
		progressBar.measure(MeasureSpec.makeMeasureSpec((w * 3) / 22, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec((w * 3) / 35, MeasureSpec.AT_MOST));
		// UNSPECIFIED lets the text view take its natural size; the numbers given are only hints.
		digitalPublishingTextView.measure(MeasureSpec.makeMeasureSpec((w * 8) / 22, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec((w * 3) / 35, MeasureSpec.UNSPECIFIED));
		separatorImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 100), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 1), MeasureSpec.AT_MOST));

		// Reset so the second logo gets a fresh orientation-based box; it is measured AT_MOST, so
		// it can shrink to keep its aspect.
		fittingWidth = 0;
		fittingHeight = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (MainActivity.DEVICE_IS_A_TABLET) {
				fittingWidth = w * 4 / 22;
				fittingHeight = h * 3 / 35;
			} else {
				fittingWidth = w * 8 / 22;
				fittingHeight = h * 6 / 35;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fittingWidth = w * 4 / 35;
			fittingHeight = h * 3 / 22;
		}
		logoMozzoImageView.measure(MeasureSpec.makeMeasureSpec(fittingWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(fittingHeight, MeasureSpec.AT_MOST));
		// Takes the full size offered, whatever the measure mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = t - b;
		splashBackgroundImageView.layout(l, t, r, b);
		int left = 0;
		int top = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			left = l + (w - logoImageView.getMeasuredWidth()) / 2;
			// Using the horizontal margin as the top offset places the logo as far from the top as
			// from each side. For example, a 736 px logo in 1080 px gives 172 px on each.
			top = t + left;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			left = l + (w - logoImageView.getMeasuredWidth()) / 2;
			top = t + logoImageView.getMeasuredHeight() / 4;
		}
		int right = left + logoImageView.getMeasuredWidth();
		int bottom = top + logoImageView.getMeasuredHeight();
		logoImageView.layout(left, top, right, bottom);

		left = l + (w - digitalPublishingTextView.getMeasuredWidth()) / 2;
		top = b - 2 * logoImageView.getMeasuredHeight() / 5;
		right = left + digitalPublishingTextView.getMeasuredWidth();
		bottom = top + digitalPublishingTextView.getMeasuredHeight();
		digitalPublishingTextView.layout(left, top, right, bottom);

		left = l + (w - separatorImageView.getMeasuredWidth()) / 2;
		// Separator and second logo are stacked below the text, each with a gap of one fifteenth
		// of the main logo's height.
		top = digitalPublishingTextView.getBottom() + logoImageView.getMeasuredHeight() / 15;
		right = left + separatorImageView.getMeasuredWidth();
		bottom = top + Utils.convertDpIntoItsEquivalentPx(getContext(), 1);
		separatorImageView.layout(left, top, right, bottom);

		left = l + (w - logoMozzoImageView.getMeasuredWidth()) / 2;
		top = separatorImageView.getBottom() + logoImageView.getMeasuredHeight() / 15;
		right = left + logoMozzoImageView.getMeasuredWidth();
		bottom = top + logoMozzoImageView.getMeasuredHeight();
		logoMozzoImageView.layout(left, top, right, bottom);

		left = l + (w - progressBar.getMeasuredWidth()) / 2;
		// The spinner's top edge sits midway between the bottom of the main logo and the top of
		// the text.
		top = (logoImageView.getBottom() + digitalPublishingTextView.getTop()) / 2;
		right = left + progressBar.getMeasuredWidth();
		bottom = top + progressBar.getMeasuredHeight();
		progressBar.layout(left, top, right, bottom);
	}

	/**
	 * splash screen callback
	 */
	public interface SplashScreenViewCallBack {
		/**
		 * splashAnimationFinished is called when the splash animation has finished
		 */
		public void splashAnimationFinished();
	}

}
