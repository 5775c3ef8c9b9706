// Stand-in for the Mozzo page-reader library: the view showing the current page of a MozzoMzFile.
//
// The page image is drawn fitted and centred. gestureFilter (fed by the activity with every touch
// event) offers taps, double taps, scrolls, swipes and pinches to the controller first; when no
// component takes them, a swipe turns the page, a double tap toggles 2x zoom, a pinch zooms
// (1x to 4x), a scroll pans a zoomed page, and a long press opens the built-in page navigator.
// Swipe directions are the way the finger moved: 0 left (next page), 1 right (previous page),
// 2 up, 3 down. Vertical swipes move within a column of the navigation scheme in slide mode, and
// turn pages in scroll mode. Every page shown, the first one included, is reported through
// controller.didChangePageTo. With saveLastPage the page shown is remembered per content and the
// reader reopens at it.
package com.melvarex.mozzo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.IOException;
import java.util.List;

public class MozzoMagView extends View {
	private static final int SWIPE_LEFT = 0, SWIPE_RIGHT = 1, SWIPE_UP = 2, SWIPE_DOWN = 3;
	private static final float MAX_ZOOM = 4f;
	private static final String PREFS = "MozzoReader";

	/** Receives the rules of interactive content; the image pages of this stand-in have none. */
	public MozzoExternalRuleListener externalRuleListener;
	public int currentPage;
	/** True while the built-in page navigator is open: the reader then leaves gestures to it. */
	public boolean routeEventsToActivated;
	public MozzoMzFile mzFile;
	/** Null once destroyed. */
	public GestureFilter gestureFilter;

	private final MozzoReaderController controller;
	private final boolean slideMode;
	private final boolean scrollMode;
	private final boolean saveLastPage;

	private MozzoBitmap shown;
	private int shownPage = -1;
	private boolean firstReported;
	private float zoom = 1f, panX, panY;
	private float turnX, turnY;
	private ValueAnimator turnAnimator;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	public MozzoMagView(Context context, MozzoMzFile mzFile, MozzoReaderController controller,
			boolean slideMode, boolean scrollMode, boolean saveLastPage) {
		super(context);
		this.mzFile = mzFile;
		this.controller = controller;
		this.slideMode = slideMode;
		this.scrollMode = scrollMode;
		this.saveLastPage = saveLastPage;
		if (saveLastPage) {
			int saved = prefs().getInt(prefKey(), 0);
			currentPage = Math.max(0, Math.min(saved, mzFile.nbPages - 1));
		}
		gestureFilter = new GestureFilter(context);
	}

	/** Feeds touch events to the gesture and pinch detectors. */
	public class GestureFilter {
		private final GestureDetector detector;
		private final ScaleGestureDetector scaleDetector;

		GestureFilter(Context context) {
			detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					onTap(e.getX(), e.getY());
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if (!controller.onDoubleTap(e.getX(), e.getY()) && !routeEventsToActivated) {
						zoomAt(e.getX(), e.getY(), zoom > 1f ? 1f / zoom : 2f);
					}
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					float sx = e1 != null ? e1.getX() : e2.getX();
					float sy = e1 != null ? e1.getY() : e2.getY();
					if (!controller.onScroll(e2.getX(), e2.getY(), sx, sy) && !routeEventsToActivated && zoom > 1f) {
						panX -= dx;
						panY -= dy;
						clampPan();
						invalidate();
					}
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					int direction = Math.abs(vx) >= Math.abs(vy)
							? (vx < 0 ? SWIPE_LEFT : SWIPE_RIGHT)
							: (vy < 0 ? SWIPE_UP : SWIPE_DOWN);
					float sx = e1 != null ? e1.getX() : e2.getX();
					float sy = e1 != null ? e1.getY() : e2.getY();
					if (!controller.onSwipe(direction, sx, sy, vx, vy) && !routeEventsToActivated && zoom <= 1f) {
						turn(direction);
					}
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (!routeEventsToActivated && controller.pageNav == null && mzFile.nbPages > 0) {
						routeEventsToActivated = true;
						controller.pageNavigation();
					}
				}
			});
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector d) {
					if (!controller.onScale(d.getFocusX(), d.getFocusY(), d.getScaleFactor()) && !routeEventsToActivated) {
						zoomAt(d.getFocusX(), d.getFocusY(), d.getScaleFactor());
					}
					return true;
				}
			});
		}

		public boolean onTouchEvent(MotionEvent e) {
			scaleDetector.onTouchEvent(e);
			if (!scaleDetector.isInProgress()) {
				detector.onTouchEvent(e);
			}
			return true;
		}
	}

	private void onTap(float x, float y) {
		boolean handledByReader = true;
		if (routeEventsToActivated) {
			// The tap belongs to the open navigator: one above it closes the navigator.
			handledByReader = false;
			MozzoPagesNavigator nav = controller.pageNav;
			if (nav != null && !controller.isSlideClosed && y < nav.getTop()) {
				controller.closePageNav();
			}
		}
		controller.onSingleTap(x, y, handledByReader);
	}

	private void turn(int direction) {
		int target = -1;
		List<List<Integer>> scheme = mzFile.pageNavScheme;
		if (slideMode && scheme != null && !scheme.isEmpty()) {
			int col = mzFile.getColumnForPage(currentPage);
			int row = scheme.get(col).indexOf(currentPage);
			if (direction == SWIPE_LEFT && col + 1 < scheme.size()) {
				target = mzFile.getPageInScheme(0, col + 1);
			} else if (direction == SWIPE_RIGHT && col > 0) {
				target = mzFile.getPageInScheme(0, col - 1);
			} else if (direction == SWIPE_UP && row >= 0 && row + 1 < scheme.get(col).size()) {
				target = mzFile.getPageInScheme(row + 1, col);
			} else if (direction == SWIPE_DOWN && row > 0) {
				target = mzFile.getPageInScheme(row - 1, col);
			}
		} else if (direction == SWIPE_LEFT || (scrollMode && direction == SWIPE_UP)) {
			target = currentPage + 1;
		} else if (direction == SWIPE_RIGHT || (scrollMode && direction == SWIPE_DOWN)) {
			target = currentPage - 1;
		}
		if (target >= 0 && target < mzFile.nbPages) {
			showPage(target, false, direction == SWIPE_UP || direction == SWIPE_DOWN);
		}
	}

	public void goToPage(int page, boolean fast) {
		if (mzFile.nbPages > 0) {
			showPage(Math.max(0, Math.min(page, mzFile.nbPages - 1)), fast, false);
		}
	}

	/** Shows page; unless fast, the new page slides in from the side it comes from. */
	private void showPage(int page, boolean fast, boolean vertical) {
		if (page == currentPage) {
			return;
		}
		boolean forward = page > currentPage;
		currentPage = page;
		zoom = 1f;
		panX = panY = 0f;
		loadPage();
		pageShown();
		if (turnAnimator != null) {
			turnAnimator.cancel();
		}
		turnX = turnY = 0f;
		if (!fast && getWidth() > 0) {
			final float startX = vertical ? 0f : (forward ? getWidth() : -getWidth());
			final float startY = vertical ? (forward ? getHeight() : -getHeight()) : 0f;
			turnAnimator = ValueAnimator.ofFloat(1f, 0f);
			turnAnimator.setDuration(250);
			turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					float f = (Float) a.getAnimatedValue();
					turnX = startX * f;
					turnY = startY * f;
					invalidate();
				}
			});
			turnAnimator.start();
		}
		invalidate();
	}

	private void pageShown() {
		if (saveLastPage) {
			prefs().edit().putInt(prefKey(), currentPage).apply();
		}
		controller.didChangePageTo(currentPage);
	}

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String prefKey() {
		return "lastPage." + mzFile.contentId;
	}

	/** Loads the current page's image at the view size, keeping it locked while it is shown. */
	private void loadPage() {
		if (shown != null && shownPage == currentPage) {
			return;
		}
		releaseShown();
		if (getWidth() <= 0 || getHeight() <= 0 || mzFile.nbPages == 0) {
			return;
		}
		try {
			shown = mzFile.getPage(currentPage).getImage(getWidth(), getHeight());
			shownPage = currentPage;
		} catch (IOException e) {
			Log.w("MOZZO", "cannot show page " + currentPage, e);
		}
	}

	private void releaseShown() {
		if (shown != null) {
			shown.lock = false;
			shown = null;
		}
		shownPage = -1;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!firstReported && mzFile.nbPages > 0) {
			firstReported = true;
			pageShown();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		releaseShown();
		loadPage();
		clampPan();
	}

	/** The page rectangle at the current zoom, pan and turn offset. */
	private RectF pageRect() {
		float fit = Math.min((float) getWidth() / shown.width, (float) getHeight() / shown.height) * zoom;
		float w = shown.width * fit, h = shown.height * fit;
		float left = (getWidth() - w) / 2f + panX + turnX;
		float top = (getHeight() - h) / 2f + panY + turnY;
		dst.set(left, top, left + w, top + h);
		return dst;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shown != null) {
			canvas.drawBitmap(shown.bmp, null, pageRect(), paint);
		}
	}

	/** Multiplies the zoom by factor (kept within 1x..4x), keeping the point (x, y) in place. */
	private void zoomAt(float x, float y, float factor) {
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		float k = newZoom / zoom;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		panX = x - cx - (x - cx - panX) * k;
		panY = y - cy - (y - cy - panY) * k;
		zoom = newZoom;
		clampPan();
		invalidate();
	}

	/** Keeps a zoomed page covering the view where it is larger than it; centred where it is not. */
	private void clampPan() {
		if (shown == null) {
			panX = panY = 0f;
			return;
		}
		float fit = Math.min((float) getWidth() / shown.width, (float) getHeight() / shown.height) * zoom;
		float maxX = Math.max(0f, (shown.width * fit - getWidth()) / 2f);
		float maxY = Math.max(0f, (shown.height * fit - getHeight()) / 2f);
		panX = Math.max(-maxX, Math.min(maxX, panX));
		panY = Math.max(-maxY, Math.min(maxY, panY));
	}

	/**
	 * Closes what is activated, here the built-in page navigator if it is open: with an animation
	 * (the controller's closePageNav) or at once. Event routing to it stops unless keepRouting.
	 */
	public void closeAllActivated(boolean animated, boolean keepRouting) {
		if (controller.pageNav != null && !controller.isSlideClosed) {
			if (animated) {
				controller.closePageNav();
			} else {
				controller.isSlideClosed = true;
				controller.slidePageNav = 0f;
				controller.onAnimationEnd(null);
			}
		}
		if (!keepRouting) {
			routeEventsToActivated = false;
		}
	}

	/**
	 * Starts the current page's content. Pages here are images only, so this shows the page image
	 * again if it is missing (e.g. the file was just reopened by MozzoMzFile.resume).
	 */
	public void autostartComponent(boolean autostart) {
		if (autostart) {
			loadPage();
			invalidate();
		}
	}

	/** Releases the shown page and stops reacting to gestures. */
	public void destroy() {
		if (turnAnimator != null) {
			turnAnimator.cancel();
		}
		releaseShown();
		gestureFilter = null;
	}
}
