/*
 * Hosts the main screen: inflates its layout, in portrait builds a left sliding drawer attached to
 * the activity, adds a MenuDrawerFragment to the menu frame when none with its tag exists, and
 * fixes phones to portrait. The drawer is held in a static field that getSlidingMenu hands out,
 * and ownLeftDrawer lets onDestroy clear it only when this instance made it. While the drawer
 * moves, its canvas transformer desaturates the menu behind in step with how far it is open, using
 * hardware layers during the slide and, by Android version, a layer paint, a reflective
 * display-list rebuild or an invalidate. Back closes an open drawer first, otherwise it goes to
 * the fragment in the contents frame.
 */
package com.melvarex.controllers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.los.GCMHandler;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class that holds the contents (main) fragment, and the Menu fragment (for
 * sliding drawer implementation)
 */
public class MainFragment extends Fragment implements BackButtonCallback {

	/**
	 * sHackReady marks that the reflective lookup was tried; sHackAvailable is set only when both
	 * the field and the method were found.
	 */
	private static boolean sHackReady = false;
	private static boolean sHackAvailable = false;

	/**
	 * Reused on every drawer frame; each frame gives the paint a new color filter built from the
	 * matrix.
	 */
	private final Paint paint = new Paint();
	private final ColorMatrix matrix = new ColorMatrix();

	/**
	 * Static, set only when the view is created in portrait and cleared at destroy, so it can be
	 * null. onBackButtonPressedEventHandled checks for that.
	 */
	private static SlidingMenu sLeftDrawer = null;
	/** The drawer this screen made, if any: only that one is cleared at destroy. */
	private SlidingMenu ownLeftDrawer;
	private static Field sRecreateDisplayList = null;
	private static Method sGetDisplayList = null;
	private GCMHandler gcmHandler;

	private boolean onResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.main_fragment_layout, container,
				false);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			configureSlidingMenu();
		}

		// The handler exists only when a push id is configured, and onDestroy unregisters it only
		// then.
		if (AppParameters.PUSH_ID != null) {
			gcmHandler = new GCMHandler(getActivity());
		}

		// Fragment transaction to replace the menu screen
		String tag = GenericConst.MENU_SCREEN_FRAGMENT_TAG;
		FragmentManager fm = getActivity().getFragmentManager();
		// Looked up by tag first so a recreated activity that still holds the menu fragment does
		// not get a second one; commitAllowingStateLoss lets the commit go through even after
		// state was saved, at the cost of the transaction being lost on restore.
		if (fm.findFragmentByTag(tag) == null) {
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.menu_frame, new MenuDrawerFragment(), tag)
					.commitAllowingStateLoss();
		}

		// Tablets may rotate freely; phones are held in portrait.
		if (getResources().getBoolean(R.bool.isTablet)) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// Phone
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The first resume after creation sends no revival tag
		onResume = false;

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume after onCreateView only resets the flag; each later resume sends the
		// revival tag.
		if (!onResume) {
			onResume = true;
		} else {
			StatisticManager.sendTag(new StatisticManager.TagBuilder(
					StatisticConstants.APPLICATION_REVIVAL).withXitiType(
					StatisticConstants.XitiType.navigation),
					StatisticConstants.StatisticType.FLURRY,
					StatisticConstants.StatisticType.XITI);
		}
	}

	/**
	 * Drawer creation
	 */
	private void configureSlidingMenu() {
		sLeftDrawer = new SlidingMenu(getActivity());
		ownLeftDrawer = sLeftDrawer;
		sLeftDrawer.setMode(SlidingMenu.LEFT);
		sLeftDrawer.setShadowWidthRes(R.dimen.sliding_drawer_shadow_width);
		sLeftDrawer.setShadowDrawable(R.drawable.shadow);
		sLeftDrawer.setBehindWidthRes(R.dimen.sliding_drawer_menu_width);
		sLeftDrawer.setFadeDegree(0.35f);

		sLeftDrawer.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sLeftDrawer.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);
		sLeftDrawer.setMenu(R.layout.menu_frame);

		sLeftDrawer
				.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
					@Override
					public void transformCanvas(Canvas canvas, float percentOpen) {
						// Computed on every frame: API17 holds from version 17 up, API16 only on
						// exactly 16, and below 16 both are false.
						boolean API17 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
						boolean API16 = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN;

						if (API16) {
							prepareLayerHack();
						}

						manageLayers(percentOpen);
						updateColorFilter(percentOpen);
						updatePaint(API17, API16);
					}
				});
	}

	private void updateColorFilter(float percentOpen) {
		// Saturation follows the open fraction: 0 gives grey, 1 full color, and half open (0.5)
		// half saturation.
		matrix.setSaturation(percentOpen);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(filter);
	}

	private void manageLayers(float percentOpen) {
		// Hardware layers are on only strictly between closed and open, i.e. during the slide; the
		// layer type is changed only when it differs, and the menu's layer gets the paint only up
		// to version 16.
		boolean lEnableHardwareLayers = percentOpen > 0.0f
				&& percentOpen < 1.0f;

		int layerType = lEnableHardwareLayers ? View.LAYER_TYPE_HARDWARE
				: View.LAYER_TYPE_NONE;

		if (layerType != sLeftDrawer.getContent().getLayerType()) {
			sLeftDrawer.getContent().setLayerType(layerType, null);
			sLeftDrawer.getMenu().setLayerType(layerType,
					Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? paint : null);
		}
	}

	/**
	 * Looks up View's mRecreateDisplayList field and getDisplayList method once per process; on
	 * failure sHackAvailable stays false and, since sHackReady is still set, the lookup is not
	 * retried.
	 */
	private static void prepareLayerHack() {
		if (sHackReady)
			return;
		try {
			sRecreateDisplayList = View.class
					.getDeclaredField("mRecreateDisplayList");
			sRecreateDisplayList.setAccessible(true);
			sGetDisplayList = View.class.getDeclaredMethod("getDisplayList",
					(Class<?>[]) null);
			sGetDisplayList.setAccessible(true);

			sHackAvailable = true;
		} catch (NoSuchFieldException e) {
		} catch (NoSuchMethodException e) {
		}

		sHackReady = true;
	}

	@TargetApi(17)
	private void updatePaint(boolean API17, boolean API16) {
		View backView = sLeftDrawer.getMenu();

		// From 17 the paint goes on the menu's layer; on 16 the menu's display list is forced to
		// rebuild, or it is invalidated if the lookup failed; below 17 the parent is then asked to
		// redraw the menu's bounds.
		if (API17) {
			backView.setLayerPaint(paint);
		} else {
			if (API16) {
				if (sHackAvailable) {
					try {
						sRecreateDisplayList.setBoolean(backView, true);
						sGetDisplayList.invoke(backView, (Object[]) null);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				} else {
					sLeftDrawer.getMenu().invalidate();
				}
			}
			((View) backView.getParent()).postInvalidate(backView.getLeft(),
					backView.getTop(), backView.getRight(),
					backView.getBottom());
		}
	}

	/**
	 * Returns null when no portrait drawer exists or after its owner was destroyed.
	 */
	public static SlidingMenu getSlidingMenu() {
		return sLeftDrawer;
	}

	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean backButtonEventHandled = false;

		// If sliding menu is showing, showContent() will close it
		if (sLeftDrawer != null && sLeftDrawer.isMenuShowing()) {
			sLeftDrawer.showContent();
			backButtonEventHandled = true;
		} else {
			// Whatever fragment sits in the contents frame must be a ContentBaseFragment, or the
			// cast fails; an empty frame leaves the back press unhandled.
			ContentBaseFragment contentsFragment = (ContentBaseFragment) getFragmentManager()
					.findFragmentById(R.id.contents_frame);
			if (contentsFragment != null) {
				backButtonEventHandled = contentsFragment
						.onBackButtonPressedEventHandled();
			} else {
				backButtonEventHandled = false;
			}
		}
		return backButtonEventHandled;
	}

	@Override
	public void onDestroy() {
		// Unregisters only the handler made in onCreateView.
		if (gcmHandler != null) {
			gcmHandler.unregister();
		}
		// The drawer belongs to this fragment's activity; a recreated one in portrait makes its own.
		// A main screen that replaced this one may already have put its own drawer there.
		if (sLeftDrawer == ownLeftDrawer) {
			sLeftDrawer = null;
		}
		super.onDestroy();
	};

}
