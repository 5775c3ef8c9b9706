/*
 * Stand-in for the SlidingMenu library: a FrameLayout put around the activity's content, with a
 * menu behind it on the left. Opening slides the content right by the menu width.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu sits on the left of the content (the only mode). */
	public static final int LEFT = 0;
	/** Dragging anywhere on the content opens and closes the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity slides the activity's content view. */
	public static final int SLIDING_CONTENT = 1;

	/** Time of a full open or close, in ms. */
	private static final int MAX_DURATION = 250;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout content;
	private View menu;

	private int behindWidth;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private int touchModeAbove;
	private CanvasTransformer transformer;
	private OnClosedListener closedListener;
	private final Paint fadePaint = new Paint();

	/** 0 closed, 1 open. */
	private float percentOpen;
	/** Where the menu is going (or is): true when open or opening. */
	private boolean menuShowing;
	private ValueAnimator animator;

	// Touch state
	private final int touchSlop;
	private float downX;
	private float downY;
	private float startPercent;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		fadePaint.setColor(Color.BLACK);

		// The content swallows the touches it does not use, so they do not reach the menu
		// behind it.
		content = new FrameLayout(activity) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * This stub ignores mode and always puts the menu on the left. The library also places it on
	 * the right or on both sides (RIGHT, LEFT_RIGHT) and throws IllegalStateException for any
	 * other value.
	 */
	public void setMode(int mode) {
		// Only LEFT exists.
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindWidthRes(int dimenRes) {
		behindWidth = getResources().getDimensionPixelSize(dimenRes);
		if (menu != null) {
			menu.setLayoutParams(menuParams());
		}
		setPercentOpen(percentOpen);
	}

	public void setShadowWidthRes(int dimenRes) {
		shadowWidth = getResources().getDimensionPixelSize(dimenRes);
		invalidate();
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int drawableRes) {
		shadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		// This stub takes any degree, while the library throws IllegalStateException for a fade
		// degree outside 0 to 1.
		fadeDegree = degree;
		invalidate();
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		transformer = t;
		invalidate();
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	/**
	 * Moves the children of the activity's content view into this view's content, and puts this
	 * view in their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored in this stub, which always moves the children of the content view.
		// The library, given SLIDING_WINDOW, moves the window decor's content instead, action bar
		// included.
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		while (root.getChildCount() > 0) {
			View child = root.getChildAt(0);
			root.removeViewAt(0);
			content.addView(child, child.getLayoutParams());
		}

		// The content gets the window background, so the menu does not show through it.
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) {
			content.setBackgroundResource(background);
		}

		root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout now, behind the content. */
	public void setMenu(int layoutRes) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		addView(menu, 0, menuParams());
	}

	private LayoutParams menuParams() {
		int width = behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT;
		return new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
	}

	public View getContent() {
		return content;
	}

	public View getMenu() {
		return menu;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		slideTo(true);
	}

	public void showContent() {
		slideTo(false);
	}

	/** Animates to open or closed. A close of a menu that was open calls the listener. */
	private void slideTo(final boolean open) {
		final boolean wasOpen = menuShowing || percentOpen > 0;
		menuShowing = open;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		final float target = open ? 1f : 0f;
		if (!open && !wasOpen) {
			return;
		}

		int duration = Math.max(1, (int) (MAX_DURATION * Math.abs(target - percentOpen)));
		final ValueAnimator anim = ValueAnimator.ofFloat(percentOpen, target);
		anim.setDuration(duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				setPercentOpen((Float) va.getAnimatedValue());
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator a) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator a) {
				if (canceled) {
					return;
				}
				animator = null;
				setPercentOpen(target);
				if (!open && wasOpen && closedListener != null) {
					closedListener.onClosed();
				}
			}
		});
		animator = anim;
		anim.start();
	}

	private void setPercentOpen(float percent) {
		percentOpen = percent;
		content.setTranslationX(percent * behindWidth);
		invalidate();
	}

	/** Left edge of the content, as it is drawn now. */
	private float contentLeft() {
		return content.getLeft() + content.getTranslationX();
	}

	// Drawing

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != menu) {
			return super.drawChild(canvas, child, drawingTime);
		}
		boolean more = false;
		canvas.save();
		if (transformer != null) {
			transformer.transformCanvas(canvas, percentOpen);
		}
		// A closed menu is fully hidden by the content.
		if (percentOpen > 0) {
			more = super.drawChild(canvas, child, drawingTime);
		}
		canvas.restore();

		// Dims the part of the menu that shows while it is not fully open.
		int alpha = (int) (255 * fadeDegree * (1 - percentOpen));
		if (percentOpen > 0 && alpha > 0) {
			fadePaint.setAlpha(alpha);
			float right = Math.min(menu.getRight(), contentLeft());
			canvas.drawRect(menu.getLeft(), menu.getTop(), right, menu.getBottom(), fadePaint);
		}
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Shadow just left of the content's edge.
		if (shadow != null && shadowWidth > 0 && percentOpen > 0) {
			int left = (int) contentLeft();
			shadow.setBounds(left - shadowWidth, content.getTop(), left, content.getBottom());
			shadow.draw(canvas);
		}
	}

	// Touch: a horizontal drag moves the content; release settles open or closed.

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		startPercent = percentOpen;
		dragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// A touch on the content of an open menu is ours (tap closes, drag moves).
			return percentOpen > 0 && ev.getX() >= contentLeft();
		case MotionEvent.ACTION_MOVE:
			return startDragIfMoved(ev);
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return touchModeAbove == TOUCHMODE_FULLSCREEN || percentOpen > 0;
		case MotionEvent.ACTION_MOVE:
			if (dragging || startDragIfMoved(ev)) {
				float percent = startPercent + (ev.getX() - downX) / behindWidth;
				setPercentOpen(Math.max(0f, Math.min(1f, percent)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				slideTo(percentOpen > 0.5f);
			} else if (percentOpen > 0 && ev.getX() >= contentLeft()) {
				showContent();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				slideTo(percentOpen > 0.5f);
			}
			return true;
		default:
			return true;
		}
	}

	/** Starts a drag once the finger moved sideways past the slop, in a direction that moves. */
	private boolean startDragIfMoved(MotionEvent ev) {
		if (dragging) {
			return true;
		}
		// In this stub only TOUCHMODE_FULLSCREEN ever starts a drag. The library also lets a drag
		// from the screen edge open the menu under TOUCHMODE_MARGIN.
		if (touchModeAbove != TOUCHMODE_FULLSCREEN || behindWidth <= 0) {
			return false;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		boolean canMove = dx > 0 ? percentOpen < 1 : percentOpen > 0;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canMove) {
			dragging = true;
			if (animator != null) {
				animator.cancel();
				animator = null;
			}
			// The drag starts from here, so the content does not jump by the slop.
			downX = ev.getX();
			startPercent = percentOpen;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}
}
