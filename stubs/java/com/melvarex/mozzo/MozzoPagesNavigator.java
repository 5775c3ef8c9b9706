// Stand-in for the Mozzo page-reader library: the built-in page navigator, a strip of page
// thumbnails under a header showing the current page. It is laid out by the controller, which
// slides it up from the bottom (MozzoPopupPageNavAnimation); its height is
// rel + pageH + 2 * interPage. Thumbnails load as they scroll into view; tapping one goes to
// that page and closes the navigator.
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.IOException;

public class MozzoPagesNavigator extends ViewGroup {
	/** The header above the thumbnails. */
	public View rel;
	/** Thumbnail height, in pixels. */
	public int pageH;
	/** Gap around thumbnails, in pixels. */
	public int interPage;

	private final MozzoMzFile mzFile;
	private final HorizontalScrollView strip;
	private final ImageView[] thumbs;
	private final boolean[] loaded;
	private final int pageW;
	private final int scrollTarget;
	private boolean scrolledToCurrent;

	public MozzoPagesNavigator(Context context, MozzoMzFile mzFile, final MozzoReaderController controller) {
		super(context);
		this.mzFile = mzFile;
		float density = context.getResources().getDisplayMetrics().density;
		pageH = (int) (120 * density);
		interPage = (int) (8 * density);
		setBackgroundColor(0xCC000000);

		int current = controller.magView != null ? controller.magView.currentPage : 0;
		TextView header = new TextView(context);
		header.setTextColor(Color.WHITE);
		header.setGravity(Gravity.CENTER);
		header.setPadding(interPage, interPage, interPage, 0);
		header.setText((current + 1) + " / " + mzFile.nbPages);
		rel = header;
		addView(rel);

		// Thumbnail width from the cover's proportions.
		int w = pageH * 3 / 4;
		try {
			MozzoBitmap cover = mzFile.getPage(0).getMiniThumb();
			w = pageH * cover.width / cover.height;
			cover.lock = false;
		} catch (IOException e) {
			// keep the default proportions
		}
		pageW = w;

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(0, interPage, interPage, interPage);
		thumbs = new ImageView[mzFile.nbPages];
		loaded = new boolean[mzFile.nbPages];
		for (int i = 0; i < thumbs.length; i++) {
			final int page = i;
			ImageView thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setBackgroundColor(i == current ? Color.WHITE : Color.DKGRAY);
			thumb.setPadding(2, 2, 2, 2);
			thumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goToPage(page, false);
					if (!controller.isSlideClosed) {
						controller.closePageNav();
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageW, pageH);
			lp.leftMargin = interPage;
			row.addView(thumb, lp);
			thumbs[i] = thumb;
		}
		strip = new HorizontalScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				loadVisibleThumbs();
			}
		};
		strip.addView(row);
		addView(strip);
		scrollTarget = current;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		rel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		strip.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(pageH + 2 * interPage, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, rel.getMeasuredHeight() + pageH + 2 * interPage);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int relH = rel.getMeasuredHeight();
		rel.layout(0, 0, r - l, relH);
		strip.layout(0, relH, r - l, relH + strip.getMeasuredHeight());
		if (!scrolledToCurrent) {
			scrolledToCurrent = true;
			strip.scrollTo(Math.max(0, scrollTarget * (pageW + interPage) - (r - l - pageW) / 2), 0);
		}
		loadVisibleThumbs();
	}

	/** Sets the thumbnails in view (and one either side) that are not loaded yet. */
	private void loadVisibleThumbs() {
		int step = pageW + interPage;
		int first = Math.max(0, strip.getScrollX() / step - 1);
		int last = Math.min(thumbs.length - 1, (strip.getScrollX() + strip.getWidth()) / step + 1);
		for (int i = first; i <= last; i++) {
			if (loaded[i]) {
				continue;
			}
			try {
				MozzoBitmap thumb = mzFile.getPage(i).getMiniThumb();
				thumbs[i].setImageBitmap(thumb.bmp);
				thumb.lock = false;
				loaded[i] = true;
			} catch (IOException e) {
				// left blank
			}
		}
	}

	/** Drops the thumbnails. */
	public void destroy() {
		for (int i = 0; i < thumbs.length; i++) {
			thumbs[i].setImageDrawable(null);
			loaded[i] = false;
		}
	}
}
