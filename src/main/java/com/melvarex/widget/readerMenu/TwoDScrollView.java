/*
 * Measures its one child without limits and scrolls over it, with scrollTo clamping every
 * position. onInterceptTouchEvent takes the gesture from the children once it passes the touch
 * slop or lands during a fling. onTouchEvent then turns moves into scrolls and a fast lift into an
 * OverScroller fling, whose steps computeScroll applies on each redraw. Drags and fling steps both
 * go through scrollByIfAllowed, so the listener can refuse either axis at any moment. The velocity
 * tracker and drag state are shared by both touch handlers and are reset at every up or cancel.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its single child both horizontally and vertically, by drag and by fling.
 * The listener is told of every scroll change and is asked before each move along an axis.
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * No axis lock: the drag moves along both axes.
     */
    private static final int AXIS_NONE       = 0;
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL   = 2;

    /**
     * When true, a drag keeps to the axis it mostly started along.
     */
    public boolean mLockDirection = false;
    /**
     * Optional; when it is null, every move is allowed.
     */
    public TwoDScrollViewListener listener;

    private OverScroller    scroller;
    private VelocityTracker velocityTracker;
    /**
     * Distance in px the finger must move before a drag starts.
     */
    private int             touchSlop;
    private int             minimumFlingVelocity;
    /**
     * Measured velocity is capped at the maximum; an axis slower than the minimum does not fling.
     */
    private int             maximumFlingVelocity;

    /**
     * True from a passed slop check, or from a touch during a fling, until the next up or cancel.
     */
    private boolean isBeingDragged = false;
    /**
     * Chosen when the drag starts and kept for the whole drag.
     */
    private int     dragAxis       = AXIS_NONE;
    /**
     * Reference position for drag deltas; during a drag it advances only by whole pixels scrolled.
     */
    private float   lastMotionX;
    private float   lastMotionY;

    public TwoDScrollView(Context context) {
        super(context);
        initTwoDScrollView();
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTwoDScrollView();
    }

    private void initTwoDScrollView() {
        scroller = new OverScroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The child is measured at the size it asks for, whatever the size of this view.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED lets the child take its full wanted size on both axes, which is what lets it
        // be larger than this view.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // FrameLayout measures its children through this variant; here too, margins and the
        // parent's size are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private int getMaxScrollX() {
        if (getChildCount() == 0) {
            return 0;
        }
        // For example, a child 1200 px wide in a 480 px view gives 720. A child narrower than the
        // view gives 0, so that axis cannot scroll.
        return Math.max(0, getChildAt(0).getMeasuredWidth() - getMeasuredWidth());
    }

    private int getMaxScrollY() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getMeasuredHeight() - getMeasuredHeight());
    }

    /**
     * Keeps the visible area inside the child: 0..(child size - own size) on each axis.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Clamped in this order, so a maximum of 0 pins the position to 0.
        x = Math.max(0, Math.min(x, getMaxScrollX()));
        y = Math.max(0, Math.min(y, getMaxScrollY()));
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t);
        }
    }

    /**
     * Moves by dx, dy, dropping the part along an axis the listener refuses.
     */
    private void scrollByIfAllowed(int dx, int dy) {
        // signum passes only the direction: 1 for an increasing scroll offset, -1 for a decreasing
        // one.
        if (dx != 0 && listener != null && !listener.canScrollHorizontal(this, Integer.signum(dx))) {
            dx = 0;
        }
        if (dy != 0 && listener != null && !listener.canScrollVertical(this, Integer.signum(dy))) {
            dy = 0;
        }
        // Skips the call when both parts are zero or were refused.
        if (dx != 0 || dy != 0) {
            // scrollTo clamps the target, so a move past an edge stops at the edge.
            scrollTo(getScrollX() + dx, getScrollY() + dy);
        }
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, and picks its axis when
     * mLockDirection is set.
     */
    private void startDragIfPastSlop(float x, float y) {
        final float xDiff = Math.abs(x - lastMotionX);
        final float yDiff = Math.abs(y - lastMotionY);
        // Either axis past the slop starts the drag. For example, with slop 16, moves of 20 in x
        // and 5 in y start a drag, and with locking on it is horizontal because 20 >= 5.
        if (xDiff > touchSlop || yDiff > touchSlop) {
            isBeingDragged = true;
            if (mLockDirection) {
                dragAxis = (xDiff >= yDiff) ? AXIS_HORIZONTAL : AXIS_VERTICAL;
            } else {
                dragAxis = AXIS_NONE;
            }
            // Resetting the reference here means the slop distance itself is not scrolled, so the
            // content does not jump when the drag starts.
            lastMotionX = x;
            lastMotionY = y;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            // Obtained on the first event after the last recycle.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Tracking here lets the fling speed include moves made before the gesture was taken from
        // the child.
        trackVelocity(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                // A touch during a fling catches the content and drags it.
                isBeingDragged = !scroller.isFinished();
                dragAxis = AXIS_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    startDragIfPastSlop(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, which then receives a
        // cancel.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling, so the finger holds the content where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                dragAxis = AXIS_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    startDragIfPastSlop(ev.getX(), ev.getY());
                }
                if (isBeingDragged) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // The delta is positive when the finger moves left or up, so the content
                    // follows the finger. For example, with the last x at 100.0 and the finger at
                    // 97.6, deltaX is 2, lastMotionX becomes 98.0, and the 0.4 left over counts
                    // toward the next move.
                    int deltaX = (int) (lastMotionX - x);
                    int deltaY = (int) (lastMotionY - y);
                    if (dragAxis == AXIS_HORIZONTAL) {
                        deltaY = 0;
                    } else if (dragAxis == AXIS_VERTICAL) {
                        deltaX = 0;
                    }
                    // Only the whole pixels used are consumed, so slow drags still add up.
                    lastMotionX -= (int) (lastMotionX - x);
                    lastMotionY -= (int) (lastMotionY - y);
                    scrollByIfAllowed(deltaX, deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    // Units of 1000 give px per second, capped at maximumFlingVelocity on each
                    // axis.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (dragAxis == AXIS_HORIZONTAL) {
                        velocityY = 0;
                    } else if (dragAxis == AXIS_VERTICAL) {
                        velocityX = 0;
                    }
                    // Each axis is tested on its own, so a diagonal lift can fling along one axis
                    // only.
                    if (Math.abs(velocityX) < minimumFlingVelocity) {
                        velocityX = 0;
                    }
                    if (Math.abs(velocityY) < minimumFlingVelocity) {
                        velocityY = 0;
                    }
                    // The fling bounds are 0..max on each axis, so it stays inside the child.
                    if (velocityX != 0 || velocityY != 0) {
                        // The content follows the finger, so the scroll runs against the velocity.
                        scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
                                0, getMaxScrollX(), 0, getMaxScrollY());
                        // Asks for a redraw, so computeScroll starts stepping the fling.
                        postInvalidate();
                    }
                }
                isBeingDragged = false;
                // The tracker is released at the end of every gesture, so the next gesture starts
                // with fresh samples.
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Fling steps pass the same listener check as drags. Each step applies the full
            // distance from the current position to the scroller's, so a refused step is made up
            // by the next allowed one.
            scrollByIfAllowed(scroller.getCurrX() - getScrollX(), scroller.getCurrY() - getScrollY());
            // Redraws keep being requested until the scroller reports that the fling has finished.
            postInvalidate();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
