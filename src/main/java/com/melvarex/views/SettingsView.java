/*
 * Settings screen that places its children by hand: a header, a centred app-version line, a
 * send-UDID button and a reader-device block stacked beneath them. After inflation, the children
 * are looked up and the share, menu-toggle and send-UDID taps are wired. Share and send-UDID taps
 * go to callbacks that the caller sets and that are held weakly, while the menu button toggles the
 * shared sliding menu. onMeasure sizes each child from fractions of the offered size, and onLayout
 * then stacks the children using those measured sizes.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class SettingsView extends ViewGroup {
	
	private RelativeLayout headerLayout;
	private TextView applicationVersionTextView, mozzoReaderDeviceTextView;
	private LinearLayout mozzoReaderDeviceLayout;
	private TextView viewTitleTextView;
	private TextView sendUDIDButton;
	/**
	 * Weak references, so taps are ignored once a callback has been collected.
	 */
	private WeakReference<SettingsViewCallback> settingsViewCallbackWeakReference;
	private WeakReference<ShareButtonCallback> backButtonCallbackWeakReference;
	
	public SettingsView(Context context) {
		super(context);
	}

	public SettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children can only be found after inflation finishes.
		initView();
	}
	
	public void initView() {
		headerLayout = (RelativeLayout)findViewById(R.id.content_screen_header_layout);
		View shareButton = findViewById(R.id.share_button);
		shareButton.setOnClickListener(shareButtonClickListener);
		viewTitleTextView = (TextView)findViewById(R.id.title_text_view);
		applicationVersionTextView = (TextView)findViewById(R.id.application_version_text_view);
		ImageView openMenuButton = (ImageView)this.findViewById(R.id.open_menu_button);
		// The menu button may be absent from the layout, unlike the other looked-up views, which
		// are used without a null check.
		if (openMenuButton != null) {
			openMenuButton.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View v) {
	                    SlidingMenu sm = MainFragment.getSlidingMenu();
	                    // Toggles the menu: closes the sliding menu if it is open and opens it
	                    // otherwise.
	                    if (sm.isMenuShowing()) {
	                            sm.showContent();
	                    } else {
	                            sm.showMenu();
	                    }
	            }
			});
		}
		sendUDIDButton = (TextView)findViewById(R.id.send_udid_button);
		sendUDIDButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(settingsViewCallbackWeakReference.get() != null) {
					settingsViewCallbackWeakReference.get().onSendUDIDButtonClicked();
				}				
			}
		});
		mozzoReaderDeviceLayout = (LinearLayout)findViewById(R.id.mozzo_reader_device_layout);
		mozzoReaderDeviceTextView = (TextView)findViewById(R.id.mozzo_reader_device_text_view);
	}
	
	public void setSettingsViewCallback(SettingsViewCallback settingsViewCallback) {
		settingsViewCallbackWeakReference = new WeakReference<SettingsView.SettingsViewCallback>(settingsViewCallback);
	}
	
	public void setViewTitle(String viewTitle) {
		viewTitleTextView.setText(viewTitle);
	}
	
	public void setApplicationVersion(String applicationVersion) {
		// The version string resource is a format pattern that receives the version text.
		applicationVersionTextView.setText(String.format(getContext().getString(R.string.app_version), applicationVersion));
	}
	
	public void hideMozzoReaderDeviceInfo() {
		mozzoReaderDeviceLayout.setVisibility(View.GONE);
	}
	
	public void setMozzoReaderDeviceText(String deviceName) {
		mozzoReaderDeviceTextView.setText(deviceName);
	}
	
	public void setShareButtonCallback(ShareButtonCallback backButtonCallback)
	{
		backButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(backButtonCallback);
	}
	
	View.OnClickListener shareButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(backButtonCallbackWeakReference.get() != null) {
				backButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec modes are ignored here; the full offered width and height are treated as the screen
		// size.
		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);	
		// Header and version line get the full width and a height hint of 2/35 of the height, e.g.
		// 700 px gives 40; UNSPECIFIED lets them pick their own height.
		headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((2 * screenViewHeight) / 35, MeasureSpec.UNSPECIFIED));
		applicationVersionTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((2 * screenViewHeight) / 35, MeasureSpec.UNSPECIFIED));
		int sendUDIDButtonWidth;
		// The button is 60% of the width on tablets and 80% otherwise, e.g. 1000 px gives 600 or
		// 800. Its height is fixed at 40 dp.
		if(MainActivity.DEVICE_IS_A_TABLET)
			sendUDIDButtonWidth = (6 * screenViewWidth) / 10;
		else
			sendUDIDButtonWidth = (8 * screenViewWidth) / 10;
		sendUDIDButton.measure(MeasureSpec.makeMeasureSpec(sendUDIDButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY));
		// The device block may be up to 90% of the width, e.g. 900 of 1000 px, and sizes itself
		// within that.
		mozzoReaderDeviceLayout.measure(MeasureSpec.makeMeasureSpec((int)(screenViewWidth * 0.9), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((2 * screenViewHeight) / 35, MeasureSpec.UNSPECIFIED));
		// The view always claims the full size it was offered.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int screenViewWidth = r - l;
		int screenViewHeight = b - t;
		// The version line's height doubles as the vertical gap between the stacked items.
		int spaceBetweenViews = applicationVersionTextView.getMeasuredHeight();
		int leftPos,topPos,rightPos,bottomPos;
		
		// The header sits at the top at full width; the items below are placed independently of
		// it.
		headerLayout.layout(0, 0, screenViewWidth, headerLayout.getMeasuredHeight());
		
		leftPos = (screenViewWidth - applicationVersionTextView.getMeasuredWidth())/2;
		// The version line starts one fifth of the way down, e.g. 200 of 1000 px, and is centred
		// horizontally.
		topPos = (1 * screenViewHeight) / 5;
		rightPos = leftPos + applicationVersionTextView.getMeasuredWidth();
		bottomPos = topPos + applicationVersionTextView.getMeasuredHeight();
		applicationVersionTextView.layout(leftPos, topPos, rightPos, bottomPos);
		
		leftPos = (screenViewWidth - sendUDIDButton.getMeasuredWidth()) / 2;
		// Reads the version line's bottom as set just above, so the layout calls must stay in this
		// order. With a 40 px version line at 200, the button starts at 280.
		topPos = applicationVersionTextView.getBottom() + spaceBetweenViews;
		rightPos = leftPos + sendUDIDButton.getMeasuredWidth();
		bottomPos = topPos + sendUDIDButton.getMeasuredHeight();
		sendUDIDButton.layout(leftPos, topPos, rightPos, bottomPos);

		leftPos = (screenViewWidth - mozzoReaderDeviceLayout.getMeasuredWidth()) / 2;
		// The device block chains the same way from the button's new bottom.
		topPos = sendUDIDButton.getBottom() + spaceBetweenViews;
		rightPos = leftPos + mozzoReaderDeviceLayout.getMeasuredWidth();
		bottomPos = topPos + mozzoReaderDeviceLayout.getMeasuredHeight();
		mozzoReaderDeviceLayout.layout(leftPos, topPos, rightPos, bottomPos);
	}

	/**
	 * Implemented by the owner to handle the send-UDID tap.
	 */
	public interface SettingsViewCallback {
		void onSendUDIDButtonClicked();
	}

}
