/*
 * Holds page thumbnails and, for each page, slide thumbnails, and always measures to contentWidth
 * by contentHeight, which callers set along with the other public fields. As a TwoDScrollView
 * listener, it fills mini thumbnails for the columns around the scroll position from the reader
 * controller's file, then calls parentView.updateScroll. It also reports whether scrolling in a
 * direction would still show content, by testing page and slide views against half of the
 * viewport. onLayout positions no children.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.widget.OpenSansTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FCPagesContentMenuView extends ViewGroup implements TwoDScrollViewListener
{  
  /**
   * Visible width, used in onScrollChanged to count how many columns fit on screen.
   */
  public int parentWidth; 
  public int contentWidth;
  public int contentHeight;
  public int pageWidth; 
  public int pageHeight; 
  public int pageSeparator;
  /**
   * Pages per group: one group spans pageWidth*pageGroupedBy plus one pageSeparator.
   */
  public int pageGroupedBy;
  
  public ArrayList<ImageView>  pages  = new ArrayList<ImageView>();
  public ArrayList<TextView>   labels = new ArrayList<TextView>();
  /**
   * Keyed by page number (index + 1); the view at list position n receives scheme slot n + 1 of
   * that column.
   */
  public SparseArray<ArrayList<ImageView>> slides   = new SparseArray<ArrayList<ImageView>>();  
  public SparseArray<ArrayList<OpenSansTextView>>  slidesLabels = new SparseArray<ArrayList<OpenSansTextView>>();  
  
  public FCPagesMenuView parentView;
  /**
   * Held weakly: once the controller is collected, onScrollChanged does nothing, including the
   * updateScroll call.
   */
  public WeakReference<MozzoReaderController> readerController; 
  
  // ---------------------------------------------------------------------------
  public FCPagesContentMenuView(Context context, AttributeSet attrs, int defStyle) 
  { 
    super(context, attrs, defStyle); 
  }

  public FCPagesContentMenuView(Context context, AttributeSet attrs) 
  { 
    super(context, attrs); 
  }

  public FCPagesContentMenuView(Context context) 
  { 
    super(context); 
  }  
  
  // ---------------------------------------------------------------------------
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) 
  {        
    
  }
  
  // ---------------------------------------------------------------------------
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
  {          
    // set measures
    super.onMeasure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public void onScrollChanged(int xpos, int ypos) 
  {
    final MozzoReaderController mrc = readerController.get();    
    if (mrc != null)
    {
      // Example: separator 10, page 100, groups of 2 give a stride of 210, so xpos 430 yields
      // group (420)/210 = 2, first = 4, and with parentWidth 550, last = 4 + 550/110 + 2 = 11.
      final int startIndex = (xpos - pageSeparator) / ((pageWidth * pageGroupedBy) + pageSeparator);
      final int first      = startIndex * pageGroupedBy;
      final int last       = first + (parentWidth / (pageWidth + pageSeparator)) + 2;
      boolean usePageNav   = (mrc.mzFile.pageNavScheme != null) && (mrc.mzFile.pageNavScheme.size() > 0);

      // Loads two extra indices on each side, indices 2 to 12 in the example above.
      for (int i = (first - 2), i_end = last + 2; i < i_end; i++)
      {
        MozzoBitmap mzBmp;
        
        // Indices outside the page list are skipped, so the margins are harmless at either end.
        if ( (i >= 0) && (i <= pages.size() - 1) )
        {
          if (!usePageNav)
          {
            try
            {
              // Page numbers are 1-based. A page whose thumbnail read fails is skipped along with
              // its slides.
              mzBmp = mrc.mzFile.getPage(i + 1).getMiniThumb();
            }
            catch (IOException ioe)
            {
              continue;
            }
          }
          else
          {
            try
            {
              // Scheme 0 maps the column to its main page number.
              mzBmp = mrc.mzFile.getPage(mrc.mzFile.getPageInScheme(0, i + 1)).getMiniThumb();
            }
            catch (IOException ioe)
            {
              continue;
            }
          }
          
          try
          {
            if (mzBmp != null)
            {
              pages.get(i).setImageBitmap(mzBmp.bmp);
              // The bitmap's lock flag is cleared once the view holds it.
              mzBmp.lock = false;              
            }
          
            // Load in slides
            if (usePageNav)
            {
              // Slots start at 1 because slot 0 is the main page shown above.
              int j = 1;
              final ArrayList<ImageView> curSlides = slides.get(i + 1);
              if (curSlides != null)
              {
                for (ImageView iv : curSlides)
                {
                  final int p = mrc.mzFile.getPageInScheme(j, i + 1);
                  mzBmp = mrc.mzFile.getPage(p).getMiniThumb();
                  j++;
                  
                  if (mzBmp != null)
                  {
                    iv.setImageBitmap(mzBmp.bmp);
                    mzBmp.lock = false;
                  }
                }
              }
            }            
          }
          catch (IOException ioe)
          {   
          }          
        }
      }
      
      parentView.updateScroll();  
    }    
  }    

  // ---------------------------------------------------------------------------
  @Override
  public boolean canScrollHorizontal(TwoDScrollView filter, int dir)
  {
    // The tested area is the half of the viewport on the scroll side (the left half when dir < 0,
    // otherwise the right half) over the full height. The result is true when any page or slide
    // overlaps it, and touching edges do not count.
    final int startX = (dir < 0) ? filter.getScrollX() : filter.getScrollX() + filter.getMeasuredWidth() / 2;
    final int endX   = (dir < 0) ? (filter.getScrollX() + filter.getMeasuredWidth()/2) : (filter.getScrollX() + filter.getMeasuredWidth());
    final int startY = filter.getScrollY();
    final int endY   = filter.getScrollY() + filter.getMeasuredHeight();
    boolean flag     = false;

    for (final ImageView iv : pages)
    {
      // Stops at the first hit.
      if (flag) break;

      if ((iv.getLeft() + iv.getMeasuredWidth() > startX) &&
          (iv.getLeft() < endX) &&
          (iv.getTop() + iv.getMeasuredHeight() > startY) &&
          (iv.getTop() < endY))
      {
        flag = true;
      }
    }

    // Slides are looked up by column, the page index plus one, and tested only when no page
    // intersects.
    for (int i = 0, i_end = pages.size(); !flag && i < i_end; i++)
    {
      final ArrayList<ImageView> curSlides = slides.get(i + 1);

      if (curSlides != null)
      {
        for (final ImageView iv : curSlides)
        {
          if (flag) break;

          if ((iv.getLeft() + iv.getMeasuredWidth() > startX) &&
              (iv.getLeft() < endX) &&
              (iv.getTop() + iv.getMeasuredHeight() > startY) &&
              (iv.getTop() < endY))
          {
            flag = true;
          }
        }
      }
    }

    return flag;
  }

  // ---------------------------------------------------------------------------
  @Override
  public boolean canScrollVertical(TwoDScrollView filter, int dir)
  {
    final int startX = filter.getScrollX();
    final int endX   = filter.getScrollX() + filter.getMeasuredWidth();
    // The vertical form uses the top half when dir < 0, otherwise the bottom half, across the full
    // viewport width.
    final int startY = (dir < 0) ? filter.getScrollY() : filter.getScrollY() + filter.getMeasuredHeight() / 2;
    final int endY   = (dir < 0) ? (filter.getScrollY() + filter.getMeasuredHeight() / 2) : (filter.getScrollY() + filter.getMeasuredHeight());
    boolean flag     = false;

    for (final ImageView iv : pages)
    {
      if (flag) break;

      if ((iv.getLeft() + iv.getMeasuredWidth() > startX) &&
          (iv.getLeft() < endX) &&
          (iv.getTop() + iv.getMeasuredHeight() > startY) &&
          (iv.getTop() < endY))
      {
        flag = true;
      }
    }

    // Skipped entirely once a page already overlaps the tested half.
    for (int i = 0, i_end = pages.size(); !flag && i < i_end; i++)
    {
      final ArrayList<ImageView> curSlides = slides.get(i + 1);

      if (curSlides != null)
      {
        for (final ImageView iv : curSlides)
        {
          if (flag) break;

          if ((iv.getLeft() + iv.getMeasuredWidth() > startX) &&
              (iv.getLeft() < endX) &&
              (iv.getTop() + iv.getMeasuredHeight() > startY) &&
              (iv.getTop() < endY))
          {
            flag = true;
          }
        }
      }
    }

    return flag;
  }
}
