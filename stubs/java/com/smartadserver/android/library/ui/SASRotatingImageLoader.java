// Stand-in for the ad service library: the loading indicator shown while an ad loads
// (a spinner centred in the view).
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SASRotatingImageLoader extends FrameLayout {

	public SASRotatingImageLoader(Context context) {
		super(context);
		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}
}
