// Stand-in for the Mozzo page-reader library: a component drawn over the magazine. The controller
// measures and lays it out, and offers it each gesture first; returning true consumes the gesture.
package com.melvarex.mozzo;

import android.view.View;

public interface MozzoCmptOverController {
	void layout(MozzoReaderController controller);

	void measure(MozzoReaderController controller, int width, int height);

	void destroy();

	View getView();

	/** handledByReader: true for a plain tap on the reader, false when the reader used the tap itself. */
	boolean onSingleTap(float x, float y, boolean handledByReader);

	boolean onScale(float x, float y, float factor);

	boolean onScroll(float x, float y, float startX, float startY);

	/** direction: 0 left, 1 right, 2 up, 3 down (the way the finger moved). */
	boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);

	boolean onDoubleTap(float x, float y);
}
