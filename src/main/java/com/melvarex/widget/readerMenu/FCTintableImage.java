/*
 * Recomputes its tint on every drawable-state change: a colour filter is applied while the view is
 * pressed or selected and removed otherwise.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * ImageView whose image is darkened while it is pressed or selected, as touch feedback for the
 * page thumbnails.
 */
public class FCTintableImage extends ImageView {

    // Half-transparent black drawn over the image pixels only.
    private static final int TINT_COLOR = 0x80000000;

    public FCTintableImage(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Checked after super, so isPressed and isSelected already reflect the new state.
        if (isPressed() || isSelected()) {
            setColorFilter(TINT_COLOR, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
