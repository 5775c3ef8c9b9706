/*
 * A header for the contents list that, once inflated, collects its issue covers in a fixed display
 * order and then reveals them with a staggered slide-up fade. The order depends on the isTablet
 * resource flag, the "a la une" attribute and the orientation. Each cover gets its order index as
 * a tag, and fillViewWithData uses that tag to pick its adapter from issueViewAdapters. A Timer
 * ticks every 300 ms and posts to the UI thread, revealing the next entry of animatedViewsArray on
 * each tick until all are shown; detaching ends the reveal early.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ContentsListViewHeader extends LinearLayout {

	/**
	 * Covers in the order they were added. In every branch of initView this matches their order
	 * tags 0..n-1.
	 */
	public ArrayList<IssueViewCover> issueViewsArray;
	/**
	 * Filled from outside this class; initView only creates it empty. Entries are looked up by a
	 * cover's order tag, not by list position.
	 */
	public ArrayList<IssueViewCover.IssueViewAdapter> issueViewAdapters;
	private LazyImageLoader lazyImageLoader;
	private OnClickListener onIssueClickListener;
	/**
	 * Reveal order for the timer. An entry is either a single cover or a whole column, and
	 * revealing a column shows every cover inside it at once.
	 */
	private ArrayList<View> animatedViewsArray;
	
	private Timer timer;
	/**
	 * Set only by the two-argument constructor, so a header built with the one-argument
	 * constructor keeps false.
	 */
	private boolean showALaUneHeader;

	public ContentsListViewHeader(Context context) {
		super(context);
	}

	public ContentsListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.IssueStylable);
		// Only the "a la une" attribute is read, as a boolean that defaults to false.
		showALaUneHeader = ta.getBoolean(R.styleable.IssueStylable_isALAUneHeader,false);
		ta.recycle();
	}
	/**
	 * Child views exist only after inflation, so the id lookups in initView must wait until here.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
        animatedViewsArray = new ArrayList<View>();
		issueViewsArray = new ArrayList<IssueViewCover>();
		issueViewAdapters = new ArrayList<IssueViewCover.IssueViewAdapter>();
		
		// No branch handles an orientation other than portrait or landscape. In that case the
		// tablet branches leave both lists empty and nothing is revealed.
		if(getResources().getBoolean(R.bool.isTablet)) {
			if (showALaUneHeader) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// The large cover comes first (0). Covers 3 and 4 take 1 and 2, and covers 0,
					// 1 and 2 take 3 to 5. Each one goes into both lists, so each animates on its
					// own.
					IssueViewCover aLaUneIV = (IssueViewCover) findViewById(R.id.cover_issue_view_xl);
					aLaUneIV.setTag(R.string.order_in_listView, 0);
					addIssueViewToArray(aLaUneIV);
					IssueViewCover issueView_3 = (IssueViewCover) findViewById(R.id.cover_issue_view_3);
					issueView_3.setTag(R.string.order_in_listView, 1);
					addIssueViewToArray(issueView_3);
					IssueViewCover issueView_4 = (IssueViewCover) findViewById(R.id.cover_issue_view_4);
					issueView_4.setTag(R.string.order_in_listView, 2);
					addIssueViewToArray(issueView_4);
					
					IssueViewCover issueView_0 = (IssueViewCover) findViewById(R.id.cover_issue_view_0);
					issueView_0.setTag(R.string.order_in_listView, 3);
					addIssueViewToArray(issueView_0);
					IssueViewCover issueView_1 = (IssueViewCover) findViewById(R.id.cover_issue_view_1);
					issueView_1.setTag(R.string.order_in_listView, 4);
					addIssueViewToArray(issueView_1);
					IssueViewCover issueView_2 = (IssueViewCover) findViewById(R.id.cover_issue_view_2);
					issueView_2.setTag(R.string.order_in_listView, 5);
					addIssueViewToArray(issueView_2);
				}
				
				// LANDSCAPE
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					IssueViewCover aLaUneIV = (IssueViewCover) findViewById(R.id.cover_issue_view_xl);
					aLaUneIV.setTag(R.string.order_in_listView, 0);
					addIssueViewToArray(aLaUneIV);
					// The large cover animates alone, then each column animates as one unit. The
					// four covers inside the columns go only into issueViewsArray.
					LinearLayout ll_col1 = (LinearLayout) findViewById(R.id.first_column);
                    animatedViewsArray.add(ll_col1);
					LinearLayout ll_col2 = (LinearLayout) findViewById(R.id.second_column);
                    animatedViewsArray.add(ll_col2);
					// Both columns reuse the same child ids, so each lookup is scoped to its
					// column. Tags run row by row, alternating columns: col1 row0=1, col2 row0=2,
					// col1 row1=3, col2 row1=4.
					IssueViewCover issueView_0 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_0);
					issueView_0.setTag(R.string.order_in_listView, 1);
					issueViewsArray.add(issueView_0);
					IssueViewCover issueView_1 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_0);
					issueView_1.setTag(R.string.order_in_listView, 2);
					issueViewsArray.add(issueView_1);
					IssueViewCover issueView_2 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_1);
					issueView_2.setTag(R.string.order_in_listView, 3);
					issueViewsArray.add(issueView_2);
					IssueViewCover issueView_3 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_1);
					issueView_3.setTag(R.string.order_in_listView, 4);
					issueViewsArray.add(issueView_3);
				}
			}
			
			else {
				// These three columns are found before the orientation check because both
				// orientations use them; landscape adds a fourth.
				LinearLayout ll_col1 = (LinearLayout) findViewById(R.id.first_column);
                animatedViewsArray.add(ll_col1);
				LinearLayout ll_col2 = (LinearLayout) findViewById(R.id.second_column);
                animatedViewsArray.add(ll_col2);
				LinearLayout ll_col3 = (LinearLayout) findViewById(R.id.third_column);
                animatedViewsArray.add(ll_col3);

				// PORTRAIT
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Tags run row by row across the columns: cover_issue_view_k in column c
					// (0-based) gets 3k + c. For example, ll_col3 with cover_issue_view_1 gets 3·1
					// + 2 = 5.
					IssueViewCover issueView_0 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_0);
					issueView_0.setTag(R.string.order_in_listView, 0);
					issueViewsArray.add(issueView_0);
					IssueViewCover issueView_1 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_0);
					issueView_1.setTag(R.string.order_in_listView, 1);
					issueViewsArray.add(issueView_1);
					IssueViewCover issueView_2 = (IssueViewCover) ll_col3.findViewById(R.id.cover_issue_view_0);
					issueView_2.setTag(R.string.order_in_listView, 2);
					issueViewsArray.add(issueView_2);

					IssueViewCover issueView_3 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_1);
					issueView_3.setTag(R.string.order_in_listView, 3);
					issueViewsArray.add(issueView_3);
					IssueViewCover issueView_4 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_1);
					issueView_4.setTag(R.string.order_in_listView, 4);
					issueViewsArray.add(issueView_4);
					IssueViewCover issueView_5 = (IssueViewCover) ll_col3.findViewById(R.id.cover_issue_view_1);
					issueView_5.setTag(R.string.order_in_listView, 5);
					issueViewsArray.add(issueView_5);

					IssueViewCover issueView_6 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_2);
					issueView_6.setTag(R.string.order_in_listView, 6);
					issueViewsArray.add(issueView_6);
					IssueViewCover issueView_7 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_2);
					issueView_7.setTag(R.string.order_in_listView, 7);
					issueViewsArray.add(issueView_7);
					IssueViewCover issueView_8 = (IssueViewCover) ll_col3.findViewById(R.id.cover_issue_view_2);
					issueView_8.setTag(R.string.order_in_listView, 8);
					issueViewsArray.add(issueView_8);
				}

				// LANDSCAPE
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					LinearLayout ll_col4 = (LinearLayout) findViewById(R.id.fourth_column);
                    animatedViewsArray.add(ll_col4);

					// With four columns the tag is 4k + c. For example, ll_col4 with
					// cover_issue_view_1 gets 4·1 + 3 = 7.
					IssueViewCover issueView_0 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_0);
					issueView_0.setTag(R.string.order_in_listView, 0);
					issueViewsArray.add(issueView_0);
					IssueViewCover issueView_1 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_0);
					issueView_1.setTag(R.string.order_in_listView, 1);
					issueViewsArray.add(issueView_1);
					IssueViewCover issueView_2 = (IssueViewCover) ll_col3.findViewById(R.id.cover_issue_view_0);
					issueView_2.setTag(R.string.order_in_listView, 2);
					issueViewsArray.add(issueView_2);
					IssueViewCover issueView_3 = (IssueViewCover) ll_col4.findViewById(R.id.cover_issue_view_0);
					issueView_3.setTag(R.string.order_in_listView, 3);
					issueViewsArray.add(issueView_3);

					IssueViewCover issueView_4 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_1);
					issueView_4.setTag(R.string.order_in_listView, 4);
					issueViewsArray.add(issueView_4);
					IssueViewCover issueView_5 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_1);
					issueView_5.setTag(R.string.order_in_listView, 5);
					issueViewsArray.add(issueView_5);
					IssueViewCover issueView_6 = (IssueViewCover) ll_col3.findViewById(R.id.cover_issue_view_1);
					issueView_6.setTag(R.string.order_in_listView, 6);
					issueViewsArray.add(issueView_6);
					IssueViewCover issueView_7 = (IssueViewCover) ll_col4.findViewById(R.id.cover_issue_view_1);
					issueView_7.setTag(R.string.order_in_listView, 7);
					issueViewsArray.add(issueView_7);
				}

			}
		}
		
		else {
			if(showALaUneHeader){
				// A phone with the "a la une" header shows only the large cover, so one adapter is
				// enough.
				IssueViewCover aLaUneIV = (IssueViewCover) findViewById(R.id.cover_issue_view_xl);
				aLaUneIV.setTag(R.string.order_in_listView, 0);
				addIssueViewToArray(aLaUneIV);
			}
			else{
				LinearLayout ll_col1 = (LinearLayout) findViewById(R.id.first_column);
				animatedViewsArray.add(ll_col1);
				LinearLayout ll_col2 = (LinearLayout) findViewById(R.id.second_column);
				animatedViewsArray.add(ll_col2);
				
				// Two columns, so the tag is 2k + c. This layout needs four adapters.
				IssueViewCover issueView_0 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_0);
				issueView_0.setTag(R.string.order_in_listView, 0);
				issueViewsArray.add(issueView_0);
				IssueViewCover issueView_1 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_0);
				issueView_1.setTag(R.string.order_in_listView, 1);
				issueViewsArray.add(issueView_1);
				IssueViewCover issueView_2 = (IssueViewCover) ll_col1.findViewById(R.id.cover_issue_view_1);
				issueView_2.setTag(R.string.order_in_listView, 2);
				issueViewsArray.add(issueView_2);
				IssueViewCover issueView_3 = (IssueViewCover) ll_col2.findViewById(R.id.cover_issue_view_1);
				issueView_3.setTag(R.string.order_in_listView, 3);
				issueViewsArray.add(issueView_3);
			}
	
		}
        
        // make the views invisible
        for (View view : animatedViewsArray) {
        	view.setVisibility(INVISIBLE);
		}
        
		// The first tick fires immediately and later ones every 300 ms, on the Timer's own thread.
		// Both the Timer and the TimerTask can be scheduled only once.
		timer = new Timer();
        timer.schedule(animationTimerTask, 0, 300);
        
		lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
	}
	
	/**
	 * Detached, the view runs no posted work, so the reveal ends here: its timer stops and the
	 * covers still waiting show at once.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			// Only views the reveal has not yet reached are still INVISIBLE. Views already
			// animating finish their own animation.
			for (View view : animatedViewsArray) {
				if (view.getVisibility() == INVISIBLE) {
					view.setVisibility(VISIBLE);
				}
			}
		}
	}

	/**
	 * Used for covers that animate alone, outside any column, so they must also be revealed
	 * individually.
	 */
	private void addIssueViewToArray(IssueViewCover issueViewCover){
		animatedViewsArray.add(issueViewCover);
		issueViewsArray.add(issueViewCover);
	}
    
	/**
	 * counter is read and changed only inside the posted Runnable, so on the UI thread. For
	 * example, three columns are revealed at about 0, 300 and 600 ms, and the fourth tick finds
	 * counter == size and cancels the timer.
	 */
	TimerTask animationTimerTask = new TimerTask() {
        private int counter;
        public void run() {
            post(new Runnable() {
                public void run() {
                    if(counter >= animatedViewsArray.size()) {
                        timer.cancel();
                        return;
                    }
                    animateCoverView(animatedViewsArray.get(counter));
                    counter++;
                }
            });
        }
    };
    
    @SuppressLint("NewApi")
	private void animateCoverView(View view) {
    	final float moveHeight = 500f;
    	view.setVisibility(VISIBLE);
        view.setTranslationY(moveHeight);
        view.setAlpha(0f);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	view.setHasTransientState(true);
        }
        
        view.animate()
                .setInterpolator(new DecelerateInterpolator(2))
                .translationY(0f)
                .alpha(1f)
                .setDuration(1000)
                .setListener(null);
    }
	
	/**
	 * Each cover gets the shared click listener and the adapter at its order tag. The tag is
	 * stored as an Integer and read back through its string. issueViewAdapters must hold more
	 * entries than the highest tag, or get() throws.
	 */
	void fillViewWithData() {
		for (int index = 0; index < issueViewsArray.size(); index ++) {
			issueViewsArray.get(index).setOnClickListener(onIssueClickListener);
			int issueViewIndexInHeader = Integer.parseInt(issueViewsArray.get(index).getTag(R.string.order_in_listView).toString());
			issueViewsArray.get(index).fillViewWithData(issueViewAdapters.get(issueViewIndexInHeader),lazyImageLoader);	
		}
	}
	
	/**
	 * The covers are tagged 0..n-1, so this is also the number of adapters fillViewWithData reads.
	 */
	int getNumberOfIssueViewsInHeader(){
		return issueViewsArray.size();
	}
	
	public void setOnIssueClickListener(OnClickListener onIssueClickListener) {
		this.onIssueClickListener = onIssueClickListener;
	}
	
	/**
	 * hide=true sets the VISIBLE covers GONE; hide=false shows the GONE ones again. Covers still
	 * waiting for their reveal (INVISIBLE) are not touched.
	 */
	public void hideView(boolean hide) {
		for (IssueViewCover issueView : issueViewsArray) {
			// The expected current state is VISIBLE when hiding and GONE when showing. Any cover
			// in another state is skipped.
			if(issueView.getVisibility() == (hide ? VISIBLE : GONE)){
				if(hide)
					issueView.setVisibility(GONE);
				else
					issueView.setVisibility(VISIBLE);
			}
		}
	}

}
