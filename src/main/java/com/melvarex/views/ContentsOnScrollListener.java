/*
 * Scroll listener that snaps the list when scrolling stops and moves an optional banner with the
 * scroll direction. Snapping aligns the top item to the list's top, or the next item if less than
 * half of the top one shows. onScroll infers direction from the first visible item and its top,
 * compared with the previous call. Scrolling down asks for the banner to hide after 300 ms;
 * scrolling up or stopping asks for it to show after 1000 ms, both through one Handler.
 * isAutoScrolling blocks both paths for 500 ms so the snap's own scroll events trigger neither a
 * new snap nor banner changes.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.utils.ViewAnimation;

public class ContentsOnScrollListener implements AbsListView.OnScrollListener {

	/**
	 * Delays in ms before a queued banner message acts. A down-then-stop sequence therefore hides
	 * the banner at 300 ms and shows it again at 1000 ms.
	 */
	private static final int HIDE_BANNER_AFTER_DURATION = 300;
	private static final int SHOW_BANNER_AFTER_DURATION = 1000;

	private static final int SCROLLING_DIRECTION_UP = 1;
	private static final int SCROLLING_DIRECTION_DOWN = 2;

	private boolean isAutoScrolling;
	private int firstVisibleItemPosition;

	private FCAdView bannerView;
	private boolean bannerIsBeingAnimated;

	private int oldFirstVisibleItem;
	private int oldTop;

	public ContentsOnScrollListener() {
	}

	public ContentsOnScrollListener(FCAdView bannerViewFlipper) {
		bannerView = bannerViewFlipper;
	}

	@Override
	public void onScrollStateChanged(final AbsListView listView, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			if (isAutoScrolling)
				return;

			isAutoScrolling = true;
			int topItemVisiblePortion = 0;

			// This assumes the list has at least one child when it becomes idle.
			View pivotView = listView.getChildAt(0);

			Rect visibleViewRect = new Rect(0, 0, pivotView.getWidth(), pivotView.getHeight());
			double visibleItemHeight = pivotView.getHeight() * 1.0;

			firstVisibleItemPosition = listView.getFirstVisiblePosition();
			listView.getChildVisibleRect(pivotView, visibleViewRect, null);
			// Example: an item 400 px tall with 150 px visible gives 150 < 200, so the snap
			// targets the next item.
			topItemVisiblePortion = Math.abs(visibleViewRect.height());
			
			if (topItemVisiblePortion < visibleItemHeight / 2) {				
				firstVisibleItemPosition++;
			}

			listView.post(new Runnable() {
				@Override
				public void run() {
					
					// When the first item is still at the top and is taller than the second, no
					// snap happens, so a tall first item can stay partly scrolled.
					boolean topAreaDisplayed = firstVisibleItemPosition == 0 && listView.getChildAt(1) != null
 							&& listView.getChildAt(0).getMeasuredHeight() > listView.getChildAt(1).getMeasuredHeight() ;
					
					if (!topAreaDisplayed) {						 
						listView.smoothScrollToPositionFromTop(firstVisibleItemPosition, 0, 400);
					}
				}

			});

			// The flag is cleared 500 ms later, after the 400 ms smooth scroll has had time to
			// finish.
			listView.postDelayed(new Runnable() {
				public void run() {
					isAutoScrolling = false;
				}
			}, 500);

			if (bannerView != null) {
				showBannerView();
			}
		}

	}

	@Override
	public void onScroll(final AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (bannerView != null && !isAutoScrolling) {
			int newTop = 0;
			View newView = absListView.getChildAt(0);

			if (newView != null) {
				newTop = newView.getTop();
			}

			// For the same first item, a larger top means the content moved down, so the user is
			// scrolling up. Otherwise a lower first index means scrolling up.
			if (firstVisibleItem == oldFirstVisibleItem) {
				if (newTop > oldTop) {
					onUpScrolling();
				} else if (newTop < oldTop) {
					onDownScrolling();
				}
			} else {
				if (firstVisibleItem < oldFirstVisibleItem) {
					onUpScrolling();
				} else if (firstVisibleItem > oldFirstVisibleItem) {
					onDownScrolling();
				}
			}

			oldTop = newTop;
			oldFirstVisibleItem = firstVisibleItem;
		}

	}

	private void onUpScrolling() {
		showBannerView();
	}

	private void onDownScrolling() {
		hideBannerView();

	}

	/**
	 * Queued messages are never removed, so opposing requests all run in order of due time.
	 * Showing requires the banner to be hidden and ready to display.
	 */
	private Handler showBannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SCROLLING_DIRECTION_UP) {

				if (bannerView.getVisibility() != View.VISIBLE && bannerView.isReadyToDisplay()) {
					ViewAnimation.showUpView(bannerView, bannerAppearAnimatorListener);
				}

			} else if (msg.what == SCROLLING_DIRECTION_DOWN) {
				if (bannerView.getVisibility() != View.GONE) {
					ViewAnimation.showDownView(bannerView, bannerDisappearAnimatorListener);
				}
			}

		}
	};

	private void showBannerView() {
		Message msg = Message.obtain();
		msg.what = SCROLLING_DIRECTION_UP;
		showBannerHandler.sendMessageDelayed(msg, SHOW_BANNER_AFTER_DURATION);
	}

	private void hideBannerView() {
		Message msg = Message.obtain();
		msg.what = SCROLLING_DIRECTION_DOWN;
		showBannerHandler.sendMessageDelayed(msg, HIDE_BANNER_AFTER_DURATION);
	}

	/**
	 * The banner becomes VISIBLE as the appear animation starts. The disappear listener sets it
	 * GONE only when that animation ends, so it stays on screen while sliding out.
	 */
	private Animator.AnimatorListener bannerAppearAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			if (!bannerIsBeingAnimated) {
				bannerView.setVisibility(View.VISIBLE);
				bannerIsBeingAnimated = true;
			}

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			bannerIsBeingAnimated = false;

		}

		@Override
		public void onAnimationCancel(Animator animation) {
			bannerIsBeingAnimated = false;
		}
	};

	private Animator.AnimatorListener bannerDisappearAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			if (!bannerIsBeingAnimated) {
				bannerIsBeingAnimated = true;
			}

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			bannerView.setVisibility(View.GONE);
			bannerIsBeingAnimated = false;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			bannerIsBeingAnimated = false;

		}
	};

}
