package com.melvarex.mozzo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is the main view to add to your application to display the magazine.
 *
 */
public class MozzoReaderController extends RelativeLayout implements Animation.AnimationListener {
	/** Represents the view of the current displayed page. */
	public MozzoMagView magView;
	/** Page navigator shown at the bottom of the reader. */
	public MozzoPagesNavigator pageNav;
	/** Represents the corresponding mz file. */
	public MozzoMzFile mzFile;
	/** Slide progress of the page navigator. */
	public float slidePageNav;
	/** Components to draw on top of the mag view. */
	public ArrayList<MozzoCmptOverController> components = new ArrayList<MozzoCmptOverController>();

	public boolean doNotDestroy = false;

	/**
	 * Set to false when the navigator opens and back to true as soon as closing starts, before the
	 * close animation ends. It is volatile so reads from other threads see the latest value.
	 */
	public volatile boolean isSlideClosed = true;

	public MozzoReaderListener listener = null;

	public MozzoReaderController(Context context) {
		super(context);
		init();
		// ViewGroups skip onDraw by default, so without this the background bitmap would not be
		// painted.
		setWillNotDraw(false);
	}

	public MozzoReaderController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setWillNotDraw(false);
	}

	@SuppressLint("NewApi")
	private void init() {
		magView = null;
		mzFile = null;
		pageNav = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touch events are not split between child views
			setMotionEventSplittingEnabled(false);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		MozzoBitmap bgBmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_BACKGROUND);
		if (bgBmp != null) {
			Paint paint = new Paint();
			// Keep the aspect ratio of the background bitmap.
			float scaleFactor = ((float)bgBmp.width) / getWidth();
			if ((bgBmp.height / scaleFactor) < getHeight()) {
				scaleFactor = ((float)bgBmp.height) / getHeight();
			}
			int bgw = (int) (bgBmp.width / scaleFactor);
			int bgh = (int) (bgBmp.height / scaleFactor);
			Rect rect = new Rect((getWidth()-bgw) >> 1, (getHeight()-bgh) >> 1,
							     (getWidth()+bgw) >> 1, (getHeight()+bgh) >> 1);
			BitmapShader shader = new BitmapShader(bgBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			matrix.setScale((float)rect.width()/bgBmp.width, (float)rect.height()/bgBmp.height);
			matrix.postTranslate(rect.left, rect.top);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			canvas.drawRect(rect, paint);
			// Clears the bitmap's lock flag once this draw is done with it.
			bgBmp.lock = false;
		}
	}

	/**
	 * Build a MozzoReaderController using an external mz file.
	 *
	 * @param contentId
	 *            The id of the content whose mz file is loaded.
	 * @param domain
	 *            Your Mozzo domain.
	 * @param name
	 *            The content name.
	 * @param pubDate
	 *            The publication date.
	 * @param saveLastPage
	 *            Reopen to the user last seen page of the mag.
	 * @param slideMode
	 *            Whether slide mode is enabled.
	 */
	public void init(String contentId,
					 String domain,
					 String name,
					 String pubDate,
					 final MozzoExternalRuleListener ruleListener,
					 final boolean saveLastPage,
					 final boolean slideMode,
					 boolean isScrollModePossible) {

		// The text key manager is pointed at this content before the mz file is created and
		// loaded.
		MozzoTextKeyManager.instance.setWorkingDirectory(contentId);
		mzFile = new MozzoMzFile(contentId, domain, name, pubDate);
		try {
			mzFile.load(getContext());
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while loading mz file", e);

			// A .mz file that failed to load is deleted rather than kept on disk. magView stays
			// null on this path.
			File file = MozzoFileProxy.getFile(contentId + ".mz");
			if (file.exists()) {
				file.delete();
			}
			
			post(new Runnable() { @Override public void run() { ((Activity)getContext()).showDialog(1021); } });
			return;
		}

		final boolean isScrollModeEnabled = isScrollModePossible;
		// magView is built in a posted runnable, so it is still null when init returns. Index 0
		// puts it beneath the page navigator and the extra components, so they draw over it.
		post(new Runnable() { @Override public void run() {
			magView = new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, slideMode, isScrollModeEnabled, saveLastPage);
			magView.externalRuleListener = ruleListener;
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(magView, 0, layoutParams);
		} });
	}

	/**
	 * Build a MozzoReaderController using an embedded mz file.
	 *
	 * @param mzFileId
	 *            The mz file resource id to use.
	 * @param slideMode
	 *            Whether slide mode is enabled.
	 */
	public void initFromEmbedded(int mzFileId, boolean slideMode, boolean isScrollMode, boolean hasInteractiveActivity) {		
		mzFile = new MozzoMzFile(mzFileId, hasInteractiveActivity);
		try {
			mzFile.load(getContext());
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while loading mz file", e);
			((Activity)getContext()).showDialog(1021);
		}
		// On this path magView is created at once, even when loading failed. It is appended after
		// any existing children.
		magView = new MozzoMagView(getContext(), mzFile, this, slideMode, isScrollMode, true);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(magView, layoutParams);
	}

	public void pageNavigation () {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A slidePageNav of 0 lays the navigator fully below the screen. The animation then moves
		// it into view.
		slidePageNav = 0;
		isSlideClosed = false;
		pageNav = new MozzoPagesNavigator(getContext(), mzFile, this);
		addView(pageNav, layoutParams);
		MozzoPopupPageNavAnimation anim = new MozzoPopupPageNavAnimation(this, true);
		
		anim.setDuration(750);
		startAnimation(anim);
	}
	
	public void closePageNav() {
		MozzoPopupPageNavAnimation anim = new MozzoPopupPageNavAnimation(this, false);
		
		isSlideClosed = true;
		// Only the close animation has a listener, so onAnimationEnd runs only after the navigator
		// has been closed.
		anim.setAnimationListener(this);
		anim.setDuration(750);
		startAnimation(anim);
	}

	/**
	 * Specifies the layout of the MozzoReaderController.
	 * <b>For internal use only.</b>
	 *
	 * @param changed assessment of the change of the layout.
	 * @param l the left side in pixel of the view.
	 * @param t the top side in pixel of the view.
	 * @param r the right side in pixel of the view.
	 * @param b the bottom side in pixel of the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (magView != null) {
			int screenWidth = getWidth(), screenHeight = getHeight();
			int widthView = magView.getWidth(), heightView = magView.getHeight();
			
			// Centres magView at its own size. A 1080-wide screen and a 1000-wide magView give a
			// left offset of 40.
			int leftOff = (screenWidth-widthView)>>1;
			int topOff = (screenHeight-heightView)>>1;
			
			magView.layout(leftOff, topOff, leftOff+widthView, topOff+heightView);
		}
		
		if (pageNav != null) {
			int widthScreen = getWidth(), heightScreen = getHeight();

			// Pushes the navigator down by its visible height times (1 - slidePageNav). With rel
			// 100, pageH 300 and interPage 20 that height is 440. A slide of 0.5 then shifts it
			// down 220, and a slide of 1 aligns it with the bottom.
			int sizeViewableY = (int) ((pageNav.rel.getMeasuredHeight() + pageNav.pageH + (pageNav.interPage << 1)) * (1 - slidePageNav));
			pageNav.layout(0, heightScreen - pageNav.getMeasuredHeight() + sizeViewableY, widthScreen, heightScreen + sizeViewableY);
		}
		
		// Components are laid out after the superclass layout, so their placement overrides it.
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			component.layout(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			// Each component gets the sizes from the parent's measure specs, not from its own
			// measured size.
			component.measure(this, width, height);
		}
	}

	/**
	 * Destroy all mag view that had been created.
	 */
	public void destroy() {
		if (magView != null) {
			magView.destroy();
		}
		if (pageNav != null) {
			pageNav.destroy();
		}
		if (mzFile != null) {
			mzFile.destroy();
		}
		
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			component.destroy();
		}
	}

	/**
	 * Add a component to the MozzoReaderController. This component will be
	 * drawn on top of the magazine.
	 *
	 * @param component
	 *            Component being added to the MozzoReaderController.
	 */
	public void addExtraComponent(MozzoCmptOverController component) {
		// The list order is also the order in which gestures are offered to components. The view
		// is added last, so it draws on top.
		components.add(component);
		addView(component.getView());
	}

	/**
	 * Remove a component to the MozzoReaderController. This component will no
	 * longer be displayed on top of the magazine.
	 *
	 * @param component
	 *            Component being removed to the MozzoReaderController.
	 */
	public void removeExtraComponent(MozzoCmptOverController component) {
		components.remove(component);
		removeView(component.getView());
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Tears down the navigator after the close animation and stops magView routing events to
		// activated items. magView must be non-null here.
		removeView(pageNav);
		if (pageNav != null) {
			pageNav.destroy();
		}
		magView.closeAllActivated(true, false);
		magView.routeEventsToActivated = false;
		pageNav = null;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Components are asked in insertion order, and the first to return true consumes the gesture.
	 * With no components this returns false.
	 */
	public boolean onDoubleTap(float x, float y) {
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			if (component.onDoubleTap(x, y)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			if (component.onSwipe(direction, startX, startY, velocityX, velocityY)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * <b>For internal use only.</b>
	 *
	 * @param x X coordinate of the touch event.
	 * @param y Y coordinate of the touch event.
	 * @param startX X coordinate where the scroll gesture started.
	 * @param startY Y coordinate where the scroll gesture started.
	 *
	 * @return <code>true</code> if scroll gesture has been recognized by a component, <code>false</code> otherwise.
	 */
	public boolean onScroll(float x, float y, float startX, float startY) {
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			if (component.onScroll(x, y, startX, startY)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean onSingleTap(float x, float y, boolean handled) {
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			if (component.onSingleTap(x, y, handled)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * <b>For internal use only.</b>
	 *
	 * @param x the x coordinate of the focal point between the two pointers
	 * @param y the y coordinate of the focal point between the two pointers
	 * @param scale the scale factor for the scaling gesture.
	 *
	 * @return <code>true</code> if scale gesture has been recognized by a component, <code>false</code> otherwise.
	 */
	public boolean onScale(float x, float y, float scale) {
		Iterator<MozzoCmptOverController> it = components.iterator();
		while (it.hasNext()) {
			MozzoCmptOverController component = it.next();
			if (component.onScale(x, y, scale)) {
				return true;
			}
		}
		
		return false;
	}

	public int getCurrentPage() {
		// magView must exist. After the asynchronous init it is null until the posted runnable has
		// run, and it stays null if loading failed.
		return magView.currentPage;
	}

	public void goToPage(int dstPage, boolean fast) {
		magView.goToPage(dstPage, fast);
	}
	
	public void didChangePageTo(int newPage) {
		// Page changes are dropped when no listener is set.
		if (listener != null) 
			listener.didChangePageTo(newPage);
	}
}
