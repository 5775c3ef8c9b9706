/*
 * Forwards every scroll change to the listener. After the finger lifts, it polls the scroll x
 * every SCROLL_STOP_CHECK_DELAY ms until two checks in a row see the same value, then reports the
 * stop. Touch state and the last checked x are shared between dispatchTouchEvent and the checker,
 * both running on the view's message queue. A new touch drops any pending check, so one stop at
 * most is reported per lift.
 */
package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll changes, and reports once when scrolling has
 * stopped after the finger is lifted (a fling included).
 */
public class ObservableScrollView extends HorizontalScrollView
{
  public interface ScrollViewListener
  {
    void onScrollStopped(int x, int y);

    void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY);
  }

  // Time between two position checks once the finger is up.
  private static final int SCROLL_STOP_CHECK_DELAY = 100;

  /**
   * Optional; when it is null, nothing is reported.
   */
  private ScrollViewListener scrollViewListener;
  private boolean            isTouched;
  /**
   * Scroll x seen at the previous check. It is set at lift and after each check that found
   * movement.
   */
  private int                lastCheckedScrollX;

  // Reports the stop when the position did not move since the last check, otherwise checks again.
  private final Runnable scrollStopChecker = new Runnable()
  {
    @Override
    public void run()
    {
      // While a finger is down, no stop is reported; the next lift posts a fresh check.
      if (isTouched)
      {
        return;
      }
      // Only x is compared, since this view scrolls horizontally. For example, x is 300 at lift
      // and a fling has moved it to 420 after 100 ms, so the check repeats; when x is still 420 at
      // the next check, the stop is reported at 420.
      if (getScrollX() == lastCheckedScrollX)
      {
        if (scrollViewListener != null)
        {
          scrollViewListener.onScrollStopped(getScrollX(), getScrollY());
        }
      }
      else
      {
        lastCheckedScrollX = getScrollX();
        postDelayed(this, SCROLL_STOP_CHECK_DELAY);
      }
    }
  };

  public ObservableScrollView(Context context)
  {
    super(context);
  }

  public ObservableScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setScrollViewListener(ScrollViewListener scrollViewListener)
  {
    this.scrollViewListener = scrollViewListener;
  }

  // ---------------------------------------------------------------------------
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Watched here rather than in onTouchEvent, so touches that start on a child are seen too.
    switch (ev.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        isTouched = true;
        // Drops a check queued by the previous lift, so content the finger has caught again is not
        // reported as stopped.
        removeCallbacks(scrollStopChecker);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isTouched = false;
        // The reference is taken at lift, so the first check compares against where the finger
        // left the content.
        lastCheckedScrollX = getScrollX();
        // Removing before posting keeps only one checker queued.
        removeCallbacks(scrollStopChecker);
        postDelayed(scrollStopChecker, SCROLL_STOP_CHECK_DELAY);
        break;
      default:
        break;
    }
    // The event continues to normal dispatch; watching it never consumes it.
    return super.dispatchTouchEvent(ev);
  }

  // ---------------------------------------------------------------------------
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    super.onScrollChanged(l, t, oldl, oldt);
    if (scrollViewListener != null)
    {
      // Passed through in order: new x, new y, old x, old y.
      scrollViewListener.onScrollChanged(l, t, oldl, oldt);
    }
  }
}
