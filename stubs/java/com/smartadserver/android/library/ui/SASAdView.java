// Stand-in for the ad service library: the base ad view. There is no ad server, so loadAd fetches
// nothing: it shows the loader view, then reports adLoadingFailed to the handler on the main thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent event);
	}

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public static class StateChangeEvent {
		private final int type;

		public StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private static final String TAG = "SASAdView";

	private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<OnStateChangeListener>();
	private View loaderView;

	public SASAdView(Context context) {
		super(context);
	}

	public void setLoaderView(View loaderView) {
		this.loaderView = loaderView;
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
		stateChangeListeners.add(listener);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		Log.d(TAG, "loadAd site=" + siteId + " page=" + pageId + " format=" + formatId
				+ ": no ad server, nothing to fetch");
		if (loaderView != null && loaderView.getParent() == null) {
			addView(loaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Posted, so the caller has returned this view (and its fragment is attached) first.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loaderView != null) {
					removeView(loaderView);
				}
				if (handler != null) {
					handler.adLoadingFailed(new Exception("No ad available: there is no ad server"));
				}
			}
		});
	}
}
