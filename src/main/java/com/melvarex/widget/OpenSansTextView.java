/*
 * Applies the bundled font to every instance. The first instance created outside the layout editor
 * loads it from the assets into a static field, and later ones reuse it, so the asset is read once
 * per process.
 */
package com.melvarex.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the app's Open Sans face, loaded once from the assets and shared.
 */
public class OpenSansTextView extends TextView
{
  private static final String FONT_ASSET_NAME = "fonts/OpenSans-Regular.ttf";

  /**
   * Shared by all instances; null until the first load.
   */
  private static Typeface openSansTypeface;

  public OpenSansTextView(Context context)
  {
    super(context);
    setOpenSansTypeface();
  }

  public OpenSansTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOpenSansTypeface();
  }

  // ---------------------------------------------------------------------------
  private void setOpenSansTypeface()
  {
    // The layout editor cannot read the assets, so it keeps the default face.
    if (isInEditMode())
    {
      return;
    }
    if (openSansTypeface == null)
    {
      // Loaded with the first instance's context; later instances skip this.
      openSansTypeface = Typeface.createFromAsset(getContext().getAssets(), FONT_ASSET_NAME);
    }
    setTypeface(openSansTypeface);
  }
}
