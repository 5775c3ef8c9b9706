/*
 * Wires up an inflated header that has a menu toggle and a share button. The toggle opens or
 * closes the app's SlidingMenu, and the share button forwards taps to a ShareButtonCallback that
 * is held weakly.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvarex.controllers.MainFragment;
import com.melvarex.los.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class AboutView extends LinearLayout {
	private WeakReference<ShareButtonCallback> backButtonCallbackWeakReference;
	private ImageView openMenuButton;

	public AboutView(Context context) {
		super(context);
	}

	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs only after the children are inflated, because initView looks them up by ID.
		initView();
	}

	public void initView() {

		openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		// In landscape the toggle is hidden and gets no click listener.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openMenuButton.setVisibility(View.GONE);
		}

		if ((openMenuButton != null) && (openMenuButton.getVisibility() != View.GONE)) {
			openMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}
		View shareButton = findViewById(R.id.share_button_about);
		shareButton.setOnClickListener(shareButtonClickListener);
	}

	View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// setShareButtonCallback must be called before the button can be tapped, because the
			// reference is null until then. A callback that has been collected makes the tap do
			// nothing.
			if (backButtonCallbackWeakReference.get() != null) {
				backButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.backButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}
}
