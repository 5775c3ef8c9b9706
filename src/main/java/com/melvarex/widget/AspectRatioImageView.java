/*
 * Sizes the image view so its drawable keeps its own width-to-height ratio inside the space the
 * parent offers. It first fills the offered width, and fits to the offered height only when that
 * would overflow.
 */
package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }


  // ---------------------------------------------------------------------------
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // Without an image, or one with no size of its own, there is no ratio to keep
    if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    // parent measure
    final int initialWidth  = MeasureSpec.getSize(widthMeasureSpec);
    final int initialHeight = MeasureSpec.getSize(heightMeasureSpec);
    // Set the image views size
    int resultWidth = initialWidth;
    // Example: a 400x200 drawable offered 300 wide gives height 200*300/400 = 150, with integer
    // division rounding down.
    int resultHeight = getDrawable().getIntrinsicHeight() * initialWidth / getDrawable().getIntrinsicWidth();
    if (resultHeight > initialHeight)
    {
      resultHeight = initialHeight;
      // Offered 300x100 instead, 150 overflows, so height becomes 100 and width 400*100/200 = 200.
      resultWidth = getDrawable().getIntrinsicWidth() * initialHeight / getDrawable().getIntrinsicHeight();
    }
    setMeasuredDimension(resultWidth, resultHeight);
  }
}
