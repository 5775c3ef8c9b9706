/*
 * Shows the reader's page menu: a cover image, a horizontally scrolling strip of page thumbnails
 * with number labels, a seek bar kept in step with the strip's horizontal scroll, and a fading
 * bubble that floats above the seek bar thumb. onMeasure and onLayout size and place these
 * children, using one arrangement for tablets or landscape and another for phone portrait.
 * preparePageSelector builds the thumbnails, labels and slide rows once, and orientationChanged
 * re-places those same views with the same geometry. That geometry comes from measurePageNavEntry,
 * which sets shared entry and separator sizes, so preparePageSelector must run before
 * orientationChanged. A click on the cover or any thumbnail asks the reader controller to open
 * that page and closes the menu.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.widget.OpenSansTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Child views are found by id rather than created here, so the inflated layout must contain every
 * id looked up in initializeWidgets.
 */
public class FCPagesMenuView extends ViewGroup {



	/**
	 * Custom view to show the page menu
	 */
	public FCPagesMenuView(Context context) {
		super(context);
	}

	public FCPagesMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCPagesMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set from outside; the click listener calls its closeMenu after each successful page jump, so
	 * it must be set before thumbnails can be clicked.
	 */
	public FCReaderMenuView menuView;

	private View coverBack;
	private ImageView cover;
	public SeekBar pageSlide;
	public TwoDScrollView pageSelector;
	private FCPagesContentMenuView pageSelectorContent;
	private ImageView pageBulle;
	private TextView pageBulleTxt;
	private ImageView coverSmartphone;
	private ImageView pageSlideShadow;


	/**
	 * Null means no fade-in is in progress, so the next showBulleAnimation fades the bubble in;
	 * the fade-out callback resets it to null.
	 */
	private AlphaAnimation bulleAnimation = null;
	/**
	 * Time of the latest bubble request; the delayed hide check compares against it so that only
	 * the last request in a burst hides the bubble.
	 */
	private long lastTimeBulleShown = 0;

	/**
	 * Set only once coverBack is found, so the lookups are retried on every measure and layout
	 * until the children exist.
	 */
	private boolean widgetsInitialized = false;
    /**
     * Guards preparePageSelector so thumbnails are built only once.
     */
    public boolean initialized = false;

	/**
	 * True groups thumbnails one per column with slide rows below; false groups them in pairs.
	 */
	private boolean slideMode;

	/**
	 * Get the references to children views
	 * Configure the scroll view, the cover button, the slider
	 */
	private void initializeWidgets(){
       
		// Runs from both onMeasure and onLayout, whichever comes first, so every later line can
		// rely on the child references.
		if (!widgetsInitialized){
			coverBack = findViewById(R.id.pages_cover_back);
			cover  = (ImageView)findViewById(R.id.pages_cover);
			pageSelector = (TwoDScrollView)findViewById(R.id.pages_scroll);
			pageSelectorContent = (FCPagesContentMenuView)findViewById(R.id.pages_scroll_content);
			pageSlide = (SeekBar)findViewById(R.id.pages_slider);
		    pageBulle = (ImageView)findViewById(R.id.pages_scroll_bulle);
		    pageBulleTxt = (TextView)findViewById(R.id.pages_scroll_bulle_text);
		    pageSlideShadow = (ImageView)findViewById(R.id.pages_shadow_seek);
		    
			// The separate cover button exists only in the phone layout, so tablets leave
			// coverSmartphone null and every use of it checks for null.
			if (!MainActivity.DEVICE_IS_A_TABLET) {
				coverSmartphone = (ImageView)findViewById(R.id.pages_cover_smartphone);
			}

			// All listener setup below depends on the children being found, so it is skipped until
			// coverBack resolves.
			if (coverBack != null) {
				widgetsInitialized = true;
				
				cover.setBackgroundDrawable(null);
				cover.setOnClickListener(pageSelected);
				if(coverSmartphone != null){
					coverSmartphone.setOnClickListener(pageSelected);
				}
				
				// The bubble starts hidden and only appears through showBulleAnimation while the
				// strip scrolls.
				pageBulle.setVisibility(View.INVISIBLE);
				pageBulleTxt.setVisibility(View.INVISIBLE);
				
				pageSelector.mLockDirection = true;
				pageSelectorContent.parentView = this;

				// Only progress changes matter: both drags and programmatic setProgress calls move
				// the strip horizontally and keep its vertical scroll.
				pageSlide.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar v) {
					}

					public void onStartTrackingTouch(SeekBar v) {
					}

					public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
						pageSelector.scrollTo(progress, pageSelector.getScrollY());
					}
				});
				
			}


		}

	}

	/**
	 * Layout the menu : place the cover, the scroll view and the slider
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
 
    	initializeWidgets();
		
		// Tablets, and phones in landscape, show the cover beside the strip; phone portrait moves
		// it off-screen.
		if(MainActivity.DEVICE_IS_A_TABLET || (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)){
			//TABLET OR LANDSCAPE
			
			coverBack.layout(0,
							 0,
							 coverBack.getMeasuredWidth(), 
							 coverBack.getMeasuredHeight());

			// Centred in coverBack, then raised by one seek bar height. For example, with a
			// 400x600 back and a 266x400 cover, the top is 100 minus the slider height.
			cover.layout(
					(coverBack.getMeasuredWidth()-cover.getMeasuredWidth())/2,
					(coverBack.getMeasuredHeight()-cover.getMeasuredHeight())/2-pageSlide.getMeasuredHeight(),
					(coverBack.getMeasuredWidth()+cover.getMeasuredWidth())/2,
					(coverBack.getMeasuredHeight()+cover.getMeasuredHeight())/2-pageSlide.getMeasuredHeight()
					);

			// Must follow coverBack.layout, because coverBack.getRight() is read from this pass.
			pageSelector.layout(
						 coverBack.getRight(),
						 0,
						 coverBack.getRight() + pageSelector.getMeasuredWidth(), 
						 pageSelector.getMeasuredHeight()
						 );
			
			
			// Spans the strip's width and hugs its bottom edge; its height was measured as a third
			// of this view's height.
			pageSlideShadow.layout(
					 pageSelector.getLeft(),
					 pageSelector.getBottom() - pageSlideShadow.getMeasuredHeight(),
					 pageSelector.getRight(), 
					 pageSelector.getBottom()
					 );
			
			// Placed at its parent's origin with its own measured size; scrolling is done by the
			// strip rather than by moving this view.
			pageSelectorContent.layout(0,
									   0,
									   pageSelectorContent.getMeasuredWidth(),
									   pageSelectorContent.getMeasuredHeight());
			
			// Centred under the strip; its bottom sits a quarter of its height above the strip's
			// bottom edge.
			pageSlide.layout(
					(pageSelector.getLeft()+pageSelector.getRight()-pageSlide.getMeasuredWidth())/2,
					pageSelector.getBottom()-(int)(pageSlide.getMeasuredHeight()*1.25f),
					(pageSelector.getLeft()+pageSelector.getRight()+pageSlide.getMeasuredWidth())/2,
					pageSelector.getBottom()-(int)(pageSlide.getMeasuredHeight()*0.25f));
			
			 if(coverSmartphone != null){
	        	   coverSmartphone.setVisibility(View.INVISIBLE);
	        }

		}else{
			//PHONE PORTRAIT
			coverBack.layout(-coverBack.getMeasuredWidth(),
							 0,
							 0,
							 coverBack.getMeasuredHeight());
			
			
			// coverBack was just placed entirely left of x=0, so in phone portrait it and the
			// cover are off-screen. The strip then starts at x=0, and coverSmartphone takes the
			// cover's role.
			cover.layout(
					coverBack.getLeft()+(coverBack.getMeasuredWidth()-cover.getMeasuredWidth())/2,
					(coverBack.getMeasuredHeight()-cover.getMeasuredHeight())/2-pageSlide.getMeasuredHeight(),
					coverBack.getLeft()+(coverBack.getMeasuredWidth()+cover.getMeasuredWidth())/2,
					(coverBack.getMeasuredHeight()+cover.getMeasuredHeight())/2-pageSlide.getMeasuredHeight()
					);
			

			pageSelector.layout(
						 coverBack.getRight(),
						 0,
						 coverBack.getRight() + pageSelector.getMeasuredWidth(), 
						 pageSelector.getMeasuredHeight()
						 );
			

			 pageSlideShadow.layout(
					 pageSelector.getLeft(),
					 pageSelector.getBottom() - pageSlideShadow.getMeasuredHeight(),
					 pageSelector.getRight(), 
					 pageSelector.getBottom()
					 );
			 
			pageSelectorContent.layout(0,
					   				   0,
									   pageSelectorContent.getMeasuredWidth(),
									   pageSelectorContent.getMeasuredHeight());    
			
			// Same 11% of strip height that onMeasure used to size coverSmartphone and to shorten
			// the seek bar.
			int buttonSize = pageSelector.getMeasuredHeight()*11/100;

			// Starts two button widths in from the left, which leaves room for coverSmartphone.
			pageSlide.layout(
					pageSelector.getLeft() + (int)(buttonSize*2) , 
					pageSelector.getBottom()-(int)(pageSlide.getMeasuredHeight()*1.5f),
					pageSelector.getLeft() + buttonSize*2 + pageSlide.getMeasuredWidth(), 
					pageSelector.getBottom()-(int)(pageSlide.getMeasuredHeight()*0.5f));
			
			if(coverSmartphone != null){
				
				   // Vertical centre of the seek bar, read after its layout above; coverSmartphone
				   // is centred on this line.
				   int pageSlideCenter = (pageSlide.getTop()+pageSlide.getBottom())/2;
				   
				   coverSmartphone.setVisibility(View.VISIBLE);
				   
				   // A square of buttonSize, indented by half a button plus half of the seek bar's
				   // left padding.
				   coverSmartphone.layout(
						  pageSelector.getLeft()+buttonSize/2 + pageSlide.getPaddingLeft()/2,
						  pageSlideCenter - buttonSize/2,
						  pageSelector.getLeft()+buttonSize/2 + buttonSize + pageSlide.getPaddingLeft()/2,
						  pageSlideCenter + buttonSize/2);
			}

			
		}
		

			// The bubble's x follows the seek bar thumb. With max 1400, progress 350, and a 862x30
			// slider, the value is 350*(862-60)/1400 = 200, before the slider's left edge and
			// thumb offset are added.
			int thumbPosition;
			// A zero max would divide by zero, so the progress is then treated as a percentage of
			// the width.
			if(pageSlide.getMax() != 0)
				thumbPosition = pageSlide.getProgress() * (pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()*2)/ pageSlide.getMax();
			else
				thumbPosition = pageSlide.getProgress() * pageSlide.getMeasuredWidth() / 100;
			int thoffset = pageSlide.getThumbOffset();
			thumbPosition += pageSlide.getLeft() + thoffset;
			
			// Single-column mode shifts the bubble left by half its width and right by half its
			// height, and raises it a further half height above the slider.
			if(pageSelectorContent.pageGroupedBy == 1){
				thumbPosition -= pageBulle.getMeasuredWidth()/2;
				thumbPosition += pageBulle.getMeasuredHeight()/2;

				// Keeps the bubble's right edge inside this view; the left edge is not clamped.
				if(pageBulle.getMeasuredWidth() + thumbPosition > getMeasuredWidth())
					thumbPosition = getMeasuredWidth() - pageBulle.getMeasuredWidth();
				 
				pageBulle.layout(
						thumbPosition, 
						pageSlide.getTop() - pageBulle.getMeasuredHeight()*3/2, 
						pageBulle.getMeasuredWidth() + thumbPosition, 
						pageSlide.getTop() - pageBulle.getMeasuredHeight()/2
						);
			}else{
				
				// Same right-edge clamp for the paired layout, where the bubble sits directly on
				// top of the slider.
				if(pageBulle.getMeasuredWidth() + thumbPosition > getMeasuredWidth())
					thumbPosition = getMeasuredWidth() - pageBulle.getMeasuredWidth();
				
				pageBulle.layout(
						thumbPosition, 
						pageSlide.getTop() - pageBulle.getMeasuredHeight(), 
						pageBulle.getMeasuredWidth() + thumbPosition, 
						pageSlide.getTop()
						);
			}
			
			// The text view exists only for paired mode, where it overlays the top of the bubble.
			if(pageSelectorContent.pageGroupedBy == 2){
				pageBulleTxt.layout(pageBulle.getLeft(),
									pageBulle.getTop(),
									pageBulle.getRight(),
									pageBulle.getTop() + pageBulleTxt.getMeasuredHeight());
				
			}
		
	}

	/**
	 * Sets the dimensions of all views
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Sets this view's own measured size first, because coverWidth below is derived from
		// getMeasuredHeight().
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		initializeWidgets();

		// The cover column is two thirds of this view's height; a 600 px height gives 400.
		int coverWidth = getMeasuredHeight() * 2/3;
		int w = MeasureSpec.getSize(widthMeasureSpec);

		// The layout preview has no real measured height, so it uses 35% of the width.
		if(isInEditMode())coverWidth = MeasureSpec.getSize(widthMeasureSpec) * 35/100;

		//cover back height is always heightMeasureSpec
		coverBack.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		// The cover is two thirds of the column in each direction; a 400x600 column gives 266x400.
		cover.measure(MeasureSpec.makeMeasureSpec((coverWidth*2/3), MeasureSpec.EXACTLY), 
		              MeasureSpec.makeMeasureSpec((coverBack.getMeasuredHeight()*2/3),MeasureSpec.EXACTLY));
		
		int slideHeight;
		// The seek bar is 3% of the screen height, clamped to between 0.15 and 0.25 inch worth of
		// pixels.
		if(MainActivity.DEVICE_IS_A_TABLET || (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)){
			
			slideHeight = MainActivity.displayMetrics.heightPixels*3/100;
			if(slideHeight > MainActivity.getPixelHeightForInch(0.25f))slideHeight = MainActivity.getPixelHeightForInch(0.25f);
			else if(slideHeight < MainActivity.getPixelHeightForInch(0.15f))slideHeight = MainActivity.getPixelHeightForInch(0.15f);
			
			 // The strip fills the width left of the cover column; 1280 - 400 gives 880.
			 pageSelector.measure(
			            //width
			 			MeasureSpec.makeMeasureSpec(w - (coverWidth),MeasureSpec.EXACTLY), 
			 			//height
			 			heightMeasureSpec); 
			 
			 // The shadow is a third of this view's height and as wide as the strip.
			 pageSlideShadow.measure(
		            //width
		 			MeasureSpec.makeMeasureSpec(w - (coverWidth),MeasureSpec.EXACTLY), 
		 			//height
		 			MeasureSpec.makeMeasureSpec(getMeasuredHeight()/3,MeasureSpec.EXACTLY));
		 
			// 98% of the strip width; 880 gives 862.
			pageSlide.measure(
							MeasureSpec.makeMeasureSpec(pageSelector.getMeasuredWidth() * 98/100,MeasureSpec.EXACTLY), 
		    			    MeasureSpec.makeMeasureSpec(slideHeight, MeasureSpec.EXACTLY));
			
		}
		else{
			
			// Reads the strip's height from its previous measure, because the strip is measured
			// further down in this branch.
			int slider = pageSelector.getMeasuredHeight()*11/100;
			
			slideHeight = MainActivity.displayMetrics.heightPixels*3/100;
			if(slideHeight > MainActivity.getPixelHeightForInch(0.25f))slideHeight = MainActivity.getPixelHeightForInch(0.25f);
			else if(slideHeight < MainActivity.getPixelHeightForInch(0.15f))slideHeight = MainActivity.getPixelHeightForInch(0.15f);
			
		
			
			
			// The cover button is a square, 11% of the strip height on each side.
			if(coverSmartphone != null){
				coverSmartphone.measure(
						MeasureSpec.makeMeasureSpec(slider, MeasureSpec.EXACTLY), 
	    			    MeasureSpec.makeMeasureSpec(slider, MeasureSpec.EXACTLY));
				}
			
			
			 // In phone portrait the strip takes the full width, because the cover column is laid
			 // out off-screen.
			 pageSelector.measure(
		            //width
		 			MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY), 
		 			//height
		 			heightMeasureSpec);
			 
		     pageSlideShadow.measure(
			            //width
			 			MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY), 
			 			//height
			 			MeasureSpec.makeMeasureSpec(getMeasuredHeight()/3,MeasureSpec.EXACTLY));	
		
			// The seek bar is shortened by two button widths, which keeps it clear of
			// coverSmartphone.
			pageSlide.measure(
							MeasureSpec.makeMeasureSpec(pageSelector.getMeasuredWidth() * 98/100 - slider*2,MeasureSpec.EXACTLY), 
		    			    MeasureSpec.makeMeasureSpec(slideHeight, MeasureSpec.EXACTLY));
			

		}
		
		// Bubble size depends on grouping mode. pageGroupedBy is set in preparePageSelector, so
		// before then the else branch is used.
		if(pageSelectorContent.pageGroupedBy == 2){
			
			// Height is a quarter inch, with a 118:74 width ratio; a 40 px height gives a width of
			// 4720/74 = 63.
			int bulleHeight = MainActivity.getPixelHeightForInch(0.25f);
			int bulleWidth = bulleHeight*118/74;			
			
			pageBulle.measure(
					MeasureSpec.makeMeasureSpec(bulleWidth,MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(bulleHeight,MeasureSpec.EXACTLY));
			
			pageBulleTxt.measure(
					MeasureSpec.makeMeasureSpec(bulleWidth,MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(bulleHeight*80/100,MeasureSpec.EXACTLY));
			
			// The text size is 40% of the text box height; 80% of 40 px is 32, which gives 12.8
			// px.
			pageBulleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageBulleTxt.getMeasuredHeight()*0.4f);
		}else{
		
			// Height is a tenth of an inch, with a 110:26 ratio; a 16 px height gives a width of
			// 1760/26 = 67.
			int bulleHeight = MainActivity.getPixelHeightForInch(0.10f);
			int bulleWidth = bulleHeight*110/26;
			
			pageBulle.measure(
					MeasureSpec.makeMeasureSpec(bulleWidth,MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(bulleHeight,MeasureSpec.EXACTLY));
		}

		// Keeps the same content point centred when the strip width changes. The centre uses the
		// old parentWidth, then the new width is stored: scrollX 100, width 800 to 600 gives
		// centre 500 and a new scrollX of 200.
		int center = pageSelector.getScrollX() + (pageSelectorContent.parentWidth / 2);
		pageSelectorContent.parentWidth = pageSelector.getMeasuredWidth();
		pageSelector.scrollTo(center - (pageSelectorContent.parentWidth / 2), pageSelector.getScrollY());
		// Keeps the seek bar at the same fraction when its range changes: 300 of 1200 is 0.25, so
		// a new max of 1400 gives 350. If the old max is 0, the float ratio is NaN and the int
		// cast gives 0.
		float splitPos = (float)pageSlide.getProgress() / (float)pageSlide.getMax();
		// The seek bar range equals the strip's scroll range: the content width minus the visible
		// width.
		pageSlide.setMax(pageSelectorContent.contentWidth - pageSelectorContent.parentWidth);
		pageSlide.setProgress((int)(pageSlide.getMax() * splitPos));

		// Called on every measure so that the thumb and track bitmaps match the new slider size.
		setPageSlideThumb();

	}

	/**
	 * Builds the thumb and track images at the slider's current measured size, so it must run
	 * after pageSlide is measured.
	 */
	private void setPageSlideThumb() {
		// Thumb
		Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reglages_light_btn);

		// The thumb is a square with sides equal to the slider height.
		Bitmap thumbScaled = Bitmap.createScaledBitmap(thumb, pageSlide.getMeasuredHeight(), pageSlide.getMeasuredHeight(), true);
		BitmapDrawable thumbDrawable = new BitmapDrawable(getContext().getResources(), thumbScaled);

		pageSlide.setThumb(thumbDrawable);

		// Progress
		int progressHeight = pageSlide.getMeasuredHeight()/3;

		// The track is a third of the slider height, scaled from the bar image with its aspect
		// ratio kept.
		Bitmap progressBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reglages_light_barre);
		// With a 30 px slider, progressHeight is 10, and a 300x30 bar scales to 100x10.
		Bitmap progressBmpScaled = Bitmap.createScaledBitmap(progressBmp, (progressBmp.getWidth() * progressHeight / progressBmp.getHeight()), progressHeight, true);

		// The track is redrawn as three pieces so the bar image stretches to any width without
		// distorting its ends.
		Bitmap progressToShow = Bitmap.createBitmap(pageSlide.getMeasuredWidth(), progressHeight, Config.ARGB_8888);

		// Both end caps are square (progressHeight on each side) and inset half a slider height
		// from the ends. With an 862x30 slider, the left cap covers 15 to 25, the right cap 837 to
		// 847, and the stretched centre 25 to 837.
		Canvas c = new Canvas(progressToShow);
		Paint p = new Paint();
		// Left corner
		c.drawBitmap(progressBmpScaled,
				new Rect(0, 0, progressHeight, progressHeight),
				new Rect(pageSlide.getMeasuredHeight()/2, 0, pageSlide.getMeasuredHeight()/2+progressHeight, progressHeight),
				p);
		// Right corner
		c.drawBitmap(progressBmpScaled,
				new Rect(progressBmpScaled.getWidth()-progressHeight, 0, progressBmpScaled.getWidth(), progressHeight),
				new Rect(pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2-progressHeight, 0, pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2, progressHeight),
				p);
		// Center
		c.drawBitmap(progressBmpScaled,
				new Rect(progressHeight, 0, progressBmpScaled.getWidth()-progressHeight, progressHeight),
				new Rect(pageSlide.getMeasuredHeight()/2+progressHeight, 0, pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2-progressHeight, progressHeight),
				p);

		// The finished track fills the slider width, and the gravity centres it vertically within
		// the slider.
		BitmapDrawable progressDrawable = new BitmapDrawable(getContext().getResources(), progressToShow);
		// Gravity on a BitmapDrawable keeps the bitmap unscaled and centred instead of stretched
		// to the slider bounds.
		progressDrawable.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		pageSlide.setProgressDrawable(progressDrawable);
	}

	/**
	 * Computes the shared thumbnail width and height and the separator width, then the content
	 * size that onMeasure uses for the seek bar range. Both depend on the cover's measured size
	 * and the mini-thumb ratio.
	 */
	private void measurePageNavEntry(){
		// calcule taille d'une vignette
		// makes sure the max page nav icon size corresponds to the ratio of the page, and can be seen fully inside the area for the page nav icon.
		pageNavEntryW = (float)cover.getMeasuredWidth();
		// Starts from the cover width, then takes the height from the page ratio. A 266 px cover
		// and a 600x800 thumb give 354.7.
		pageNavEntryH = (float)(pageNavEntryW * miniThumbH / miniThumbW);
		// If that is taller than the cover, fit to the height instead: a 300x600 thumb and a 400
		// px cover give 200x400.
		if ((float)pageNavEntryH > (float)(cover.getMeasuredHeight())){
			pageNavEntryH = (float)cover.getMeasuredHeight();
			pageNavEntryW = (float)(pageNavEntryH * miniThumbW / miniThumbH);
		}
		
		//separators sized from the entry width and the grouping
		pageSeparatorW = (float)(pageGroupedBy*pageNavEntryW)/4f;

		// Single mode has one separator per thumbnail. Paired mode counts one per pair: 10 pages
		// give 0+1+4=5, and 11 give 1+1+5=7.
		float horizontalSeparations = numberOfPages;
		if(pageGroupedBy != 1){
			// Integer arithmetic on numberOfPages happens before the float assignment, so the
			// division truncates.
			horizontalSeparations = numberOfPages % 2 + 1 + (numberOfPages-1)/2;
		}

		// Page 0 is the cover and has no strip entry, hence n-1 entries. With 10 pages, paired
		// mode, 200 px entries and 100 px separators, the width is 9*200 + 100*5 = 2300.
		float pageNavTotalWidth = (float)(numberOfPages-1) * pageNavEntryW + pageSeparatorW * (float)horizontalSeparations;
		float pageNavTotalHeight = pageNavEntryH;

		// In slide mode, the content must be tall enough for the tallest column. With a maximum of
		// 3 entries per column, the height is 4 entry heights.
		if(slideMode && pageSelectorContent.readerController.get().mzFile.pageNavScheme != null && pageSelectorContent.readerController.get().mzFile.pageNavScheme.size() > 0){
			int maxSlideInColumns = 0;
			for(int i=0;i<numberOfPages;i++){
				if(pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(i).size() > maxSlideInColumns)
					maxSlideInColumns = pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(i).size();
			}
			pageNavTotalHeight = pageNavEntryH * (maxSlideInColumns+1);
		}
		// A tenth of the strip height is added as margin, and the result is never less than the
		// strip height.
		pageNavTotalHeight+= (float)(pageSelector.getMeasuredHeight()/10);
		if((float)pageNavTotalHeight < (float)pageSelector.getMeasuredHeight()){
			pageNavTotalHeight = pageSelector.getMeasuredHeight();
		}

		// The strip's content view reads these sizes; onMeasure turns contentWidth into the seek
		// bar max.
		pageSelectorContent.contentWidth = (int)pageNavTotalWidth;
		pageSelectorContent.contentHeight = (int)pageNavTotalHeight;
	}
	
	/**
	 * Centres the view vertically on screenY at the shared entry size. Its top is never above 0.15
	 * inch, so the labels and row above stay visible.
	 */
	private void pageMeasureAndLayout(ImageView page,int screenX,int screenY){
		page.measure(
				MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)pageNavEntryH, MeasureSpec.EXACTLY)
				);

		// A 227 px centre with a 354 px entry gives a top of 50.
		int newTop = (int) (screenY - pageNavEntryH/2);
		if(newTop < MainActivity.getPixelHeightForInch(0.15f) )newTop = MainActivity.getPixelHeightForInch(0.15f);
		
		page.layout(
				screenX,
				newTop,
				(int)(screenX + pageNavEntryW),
				(int)(newTop + pageNavEntryH)
				);
	}
	
     /**
      * Stacks a slide directly under its page thumbnail in the same column: row r spans page top +
      * r*height to page top + (r+1)*height.
      */
     private void slideMeasureAndLayout(ImageView slide,ImageView page,int rowIndex){
    	 slide.measure(
 				MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY),
 				MeasureSpec.makeMeasureSpec((int)pageNavEntryH, MeasureSpec.EXACTLY)
 				);

 		// Uses the page's layout bounds, so the page must already be laid out.
 		slide.layout(
 				page.getLeft(),
 				(int) (page.getTop() + rowIndex*pageNavEntryH),
 				page.getRight(),
 				(int) (page.getTop() + (rowIndex+1)*pageNavEntryH)
 				);
     }

     /**
      * Shows a leading-space number in a separator-wide box just right of the given image, aligned
      * to its bottom.
      */
     private void slideNumLabelMeasureAndLayout(TextView label,int pageNum,int newPageNumH,ImageView slide){
    	 label.setText(String.format(" %d", pageNum));
    	 // The box is exactly one separator wide, so the label fits in the gap before the next
    	 // column.
    	 label.measure(
    			 MeasureSpec.makeMeasureSpec ((int)pageSeparatorW,MeasureSpec.EXACTLY),
    			 MeasureSpec.makeMeasureSpec(newPageNumH,MeasureSpec.EXACTLY)
    			 );
    	 label.layout(
    			 slide.getRight(),
    			 slide.getBottom() - newPageNumH,
    			 slide.getRight()+(int)pageSeparatorW,
    			 slide.getBottom());
    	 // Text is 45% of the label height.
    	 label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getMeasuredHeight()*0.45f);
     }

	/**
	 * screenX is the right edge of thumbnail i, which is the seam of a pair. A two-number label is
	 * centred under the pair; the final page gets a single number under its own thumbnail.
	 */
	private void pageNumLabelMeasureAndLayout(TextView label,int i,int newPageNumH,ImageView page,int screenX){

		// Every page except the last is treated as the left half of a pair. Displayed numbers are
		// i+1 and i+2, so i=1 shows "2 - 3".
		if(i<(numberOfPages-1)){
			//page double (2 chiffres)
			label.setText(String.format("%d - %d", i+1, i+2));
			label.measure(
					MeasureSpec.makeMeasureSpec((int)pageNavEntryW*2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(newPageNumH, MeasureSpec.EXACTLY)
					);
			// Spans one entry width on each side of the seam, which covers both thumbnails of the
			// pair.
			label.layout(	
					(int)(screenX - pageNavEntryW),
					page.getBottom(),
					(int)(screenX + pageNavEntryW),
					page.getBottom() + label.getMeasuredHeight()
					);
		}else{
			//derniere page
			label.setText(String.format("%d", i+1));
			// The last page has no partner, so its label is one entry wide and ends at screenX.
			label.measure(
					MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(newPageNumH, MeasureSpec.EXACTLY)
					); 
			// The label sits under the last thumbnail, from one entry width left of screenX to
			// screenX.
			label.layout(
					(int)(screenX - pageNavEntryW),
					page.getBottom(),
					screenX,
					page.getBottom() + label.getMeasuredHeight()
					);
		}
		// Text is 60% of the label height, after measuring sets that height.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getMeasuredHeight()*0.6f);

	}

    /**
     * Re-places the views that preparePageSelector created, in the same order and with the same
     * math, after recomputing sizes. It reads pages, labels and slides by index, so
     * preparePageSelector must have built them first.
     */
    public void orientationChanged(){
    	measurePageNavEntry();
    	
		// Content starts one separator in from the left.
		int tX = (int)(pageSeparatorW);
		int tY = (cover.getTop()+cover.getBottom())/2;
		
		// With a nav scheme, the first row's top sits one separator from the top: a 50 px
		// separator and a 354 px entry give a centre of 227.
		if(hasPageNav){
		   tY = (int)(pageSeparatorW+pageNavEntryH/2);
		}
		
		pageSelectorContent.pageWidth = (int)pageNavEntryW;
		pageSelectorContent.pageHeight = (int)pageNavEntryH;
		pageSelectorContent.pageGroupedBy = pageGroupedBy;
		pageSelectorContent.pageSeparator = (int)pageSeparatorW;
		
		if(pageSelectorContent.pageGroupedBy != 2){
            pageBulle.setImageResource(R.drawable.chemin_de_fer_icon_fleche);
		}

		
	  int newPageNumH;
	  if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		 newPageNumH = Math.max (MainActivity.getPixelHeightForInch(0.2f),pageSelector.getMeasuredHeight()/15);
	  }else{
		 newPageNumH = Math.max (MainActivity.getPixelHeightForInch(0.2f),pageSelector.getMeasuredHeight()/20);
	  }
	  
	  // Label numbers start at 2 and rise by one for every thumbnail and slide placed, in column
	  // order and then top to bottom.
	  int p = 2;
	  
			// Index 0 is the cover, which the strip leaves out, so content lists are read at i-1.
			for( int i = 1 /*on commence à 1 car 0 = couverture*/; i < numberOfPages; i++ ){
				// The same index math preparePageSelector used to add thumbnails.
				ImageView thumb = pageSelectorContent.pages.get(i-1);
				int rowIndex;
				
				//place page miniature
				  
				pageMeasureAndLayout(thumb,tX,tY);
				
				// Single mode: each column advances by one entry plus one separator.
				if(pageGroupedBy==1){
					
					// In single mode, one label was added per thumbnail, in order.
					TextView label = pageSelectorContent.labels.get(i-1);
					slideNumLabelMeasureAndLayout(label,p,newPageNumH,thumb);
				
					p++;
					
					//slides
					if(hasPageNav && pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(i).size() > 1){
						// Only columns with more than one scheme entry had slide rows created, so
						// the same condition guards this lookup.
						ArrayList<ImageView> slideArray = pageSelectorContent.slides.get(i);
						// slideArray holds rows 1 and up, row r at index r-1
						for(rowIndex=1;rowIndex<=slideArray.size();rowIndex++){
					
							//place slide
							ImageView slide = slideArray.get(rowIndex-1);
							
							slideMeasureAndLayout(slide,thumb,rowIndex);
							
							//label
							TextView slidePageLabel = pageSelectorContent.slidesLabels.get(i).get(rowIndex-1);
							
							slideNumLabelMeasureAndLayout(slidePageLabel,p,newPageNumH,slide);
							
							p++;
						}
					}
					// The float sum is truncated back into int tX.
					tX += pageNavEntryW + pageSeparatorW;
					
				}else{
					// Paired mode: the two thumbnails touch, and a separator follows only the even
					// index that closes a pair.
					tX += pageNavEntryW;
					// An odd index starts a pair, so its label is placed at the seam;
					// labels.get(i/2) maps 1 to 0, 3 to 1, and so on.
					if( (i & 1) != 1 ){
						tX += pageSeparatorW;
					}else{
						//place Label
						TextView label = pageSelectorContent.labels.get(i/2);
						
						// tX already includes this thumbnail's width, so it marks the pair's seam.
						pageNumLabelMeasureAndLayout(label,i,newPageNumH,thumb,tX);
						
					}
				}


			}
			
			
			
    }
    
    
	/**
	 * Load the page selector
	 */
	public void preparePageSelector(WeakReference<MozzoReaderController> controller,boolean slidemode){

		// Runs only once; later calls return immediately, even if the controller was unavailable
		// the first time.
		if (!initialized){

			slideMode = slidemode;

			// In the layout preview, no controller exists and building is skipped.
			MozzoReaderController readerController = null;
			if (!isInEditMode()){
				readerController = controller.get();
			}
			if (readerController != null){
	
				// Only a weak reference is kept, so the content view does not keep the controller
				// alive.
				pageSelectorContent.readerController =  new WeakReference<MozzoReaderController>(readerController);
	
				// A failed read leaves the cover empty and the mini-thumb ratio at its previous
				// value.
				try {
					// Points the shared bitmap manager at this book before any thumbnail loads.
					MozzoBitmapManager.instance.mzFile = readerController.mzFile;
					// Page 0's mini thumbnail supplies both the cover image and the
					// width-to-height ratio used for every entry.
					MozzoBitmap m = readerController.mzFile.getPage(0).getMiniThumb();
                    if (m != null)
					{
						miniThumbW = m.width;
						miniThumbH = m.height;
						cover.setImageBitmap(m.bmp);
						// Clears the flag once the bitmap is handed to the cover.
						m.lock = false;
					}
				} catch (IOException e) { }
	
				int numberOfIcons;
	
				// Slide mode shows one page per column, otherwise pages are grouped in pairs.
				pageGroupedBy = (slidemode == true ? 1 : 2);
					
	
				// When a nav scheme exists, its columns replace pages as the strip entries, and
				// hasPageNav and isExperience are both turned on.
				if (readerController.mzFile.pageNavScheme != null && readerController.mzFile.pageNavScheme.size()>0){
						numberOfIcons = readerController.mzFile.pageNavScheme.size();
						numberOfPages = numberOfIcons;
						hasPageNav = true;
						isExperience = true;
				}else{
						// Without a scheme, there is one entry per page, and entry 0 is the cover.
						numberOfIcons = readerController.mzFile.nbPages;
						numberOfPages = numberOfIcons;
				}
				

						// Measurement must come before placing the views, because every position
						// below uses the entry and separator sizes.
						measurePageNavEntry();
	
						int tX = (int)(pageSeparatorW);
						int tY = (cover.getTop()+cover.getBottom())/2;
						
						if(hasPageNav){
						   tY = (int)(pageSeparatorW+pageNavEntryH/2);
						}
						
						pageSelectorContent.pageWidth = (int)pageNavEntryW;
						pageSelectorContent.pageHeight = (int)pageNavEntryH;
						pageSelectorContent.pageGroupedBy = pageGroupedBy;
						pageSelectorContent.pageSeparator = (int)pageSeparatorW;
						
						if(pageSelectorContent.pageGroupedBy != 2){
                    pageBulle.setImageResource(R.drawable.chemin_de_fer_icon_fleche);
						}

						
					  int newPageNumH;
					  if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						 newPageNumH = Math.max (MainActivity.getPixelHeightForInch(0.2f),pageSelector.getMeasuredHeight()/15);
					  }else{
						 newPageNumH = Math.max (MainActivity.getPixelHeightForInch(0.2f),pageSelector.getMeasuredHeight()/20);
					  }
					  
					  // Numbering and placement mirror orientationChanged, which later re-places
					  // these views in the same order.
					  int p = 2;
					  
							// Each thumbnail is laid out immediately, so content exists even
							// before the next layout pass.
							for( int i = 1 /*on commence à 1 car 0 = couverture*/; i < numberOfPages; i++ ){
								// Fresh thumbnails get no image here; only the size and click
								// handling are set.
								ImageView thumb = new FCTintableImage(getContext());
								int rowIndex;
								
								//place page miniature
								pageMeasureAndLayout(thumb,tX,tY);
								
								if(pageGroupedBy==1){
									
									OpenSansTextView label = new OpenSansTextView(getContext());
									slideNumLabelMeasureAndLayout(label,p,newPageNumH,thumb);
									
									label.setTextColor(-4934476);
									label.setGravity(Gravity.BOTTOM | Gravity.LEFT);
									pageSelectorContent.labels.add(label);
									pageSelectorContent.addView(label);
									
									p++;
									
									//slides
									
									if(hasPageNav && readerController.mzFile.pageNavScheme.get(i).size() > 1){
										// Rows from 1 up are stored at index row-1 and keyed by
										// column, for orientationChanged and the click lookup.
										ArrayList<ImageView> slideArray = new ArrayList<ImageView>();
										ArrayList<OpenSansTextView> slideLabelsArray = new ArrayList<OpenSansTextView>();
										// Entries are keyed by column index i, so columns without
										// slides have no entry.
										pageSelectorContent.slides.put(i,slideArray);
										pageSelectorContent.slidesLabels.put(i,slideLabelsArray);
										// Row 0 of a column is the page thumbnail itself, so a
										// column with k scheme entries adds k-1 slides.
										for(rowIndex=1;rowIndex<readerController.mzFile.pageNavScheme.get(i).size();rowIndex++){
											ImageView slide = new FCTintableImage(getContext());
											
											slideMeasureAndLayout(slide,thumb,rowIndex);
											
											// Slides share the click listener, which tells them
											// apart by searching the slides map.
											slide.setOnClickListener(pageSelected);
											slideArray.add(slide);
											pageSelectorContent.addView(slide);
											
											OpenSansTextView slidePageLabel = new OpenSansTextView(getContext());
											slideNumLabelMeasureAndLayout(slidePageLabel,p,newPageNumH,slide);
											
											slidePageLabel.setTextColor(-4934476);
											slidePageLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
											slideLabelsArray.add(slidePageLabel);
											pageSelectorContent.addView(slidePageLabel);
											
											p++;
											
										}
									
									}

									// Same column advance as in orientationChanged.
									tX += pageNavEntryW + pageSeparatorW;		

								}else{
									tX += pageNavEntryW;
								
									// Same pairing rule as in orientationChanged: even indices
									// close a pair and add a separator, odd ones get the pair
									// label.
									if( (i & 1) != 1 ){
										tX += pageSeparatorW;	
									}else{
										// Paired labels are centred, unlike the bottom-left labels
										// in single mode.
										OpenSansTextView label = new OpenSansTextView(getContext());
										
										//place Label
										pageNumLabelMeasureAndLayout(label,i,newPageNumH,thumb,tX);
										
										label.setTextColor(-4934476);
										label.setGravity(Gravity.CENTER);
										pageSelectorContent.addView(label);
										pageSelectorContent.labels.add(label);
									}
								}

								// The click listener derives the page from the thumbnail's
								// position in pages, so adding in index order matters.
								thumb.setOnClickListener(pageSelected);
								pageSelectorContent.pages.add(thumb);
								pageSelectorContent.addView(thumb);


							}
			} //readercontroller

			// Scroll events of the strip are forwarded to the content view; this is wired even if
			// no controller was found.
			if (pageSelector != null) {
		      pageSelector.listener = pageSelectorContent;
			}
			// Set after the work completes, so preparePageSelector never builds twice.
			initialized = true;
        } //pageselector
	}


	/**
	 * Auto-scroll to the current page
	 */
	public void setCurrentPage(){
		// Computes the x of the current entry, then scrolls so it sits at the strip's centre.
		int px;
		// Single mode places the current column's centre: with a 200 px entry, a 50 px separator
		// and column 3, this gives 250*3 + 100 = 850.
		if(pageSelectorContent.pageGroupedBy == 1){
			
			int currentPage = pageSelectorContent.readerController.get().getCurrentPage();
			// With a scheme, the page number is first turned into its column and made zero-based.
			if(pageSelectorContent.readerController.get().mzFile.pageNavScheme != null && pageSelectorContent.readerController.get().mzFile.pageNavScheme.size() > 0 ){
				currentPage = pageSelectorContent.readerController.get().mzFile.getColumnForPage(currentPage) - 1;
			}
			px = (pageSelectorContent.pageWidth + pageSelectorContent.pageSeparator) *  currentPage + (pageSelectorContent.pageWidth / 2);
		}else{
			// Rounds to the odd index that starts the pair: page 6 gives 5/2*2+1 = 5, and page 0
			// gives 1, because Java integer division truncates -1/2 to 0.
			int pageToShow = Math.max(0, (pageSelectorContent.readerController.get().getCurrentPage() - 1) / 2 * 2 + 1);
			// Each pair spans two entries plus one separator. Pair 5/2 = 2 with 200 px entries and
			// a 100 px separator gives 500*2 + 200 = 1200, which is the pair's seam.
			px = (pageSelectorContent.pageSeparator + (pageSelectorContent.pageWidth * 2)) * (pageToShow/2) + pageSelectorContent.pageWidth;
		}
			// Subtracts half the strip width to centre the target, and never scrolls left of 0:
			// 850 - 440 gives 410.
			px = Math.max(0, px - (pageSelector.getMeasuredWidth()/2)); 

		// Vertical scroll is reset to the top.
		pageSelector.scrollTo(px, 0);
		// Uses the strip's actual scroll, which may differ from px, so the seek bar matches what
		// is shown.
		pageSlide.setProgress(pageSelector.getScrollX());
		// Calls the content's scroll callback directly with the requested position.
		pageSelectorContent.onScrollChanged(px, 0);

	}

	/**
	 * Click on a pageSelector item
	 * Moves the page to the right page index and close the menu
	 */
	private View.OnClickListener pageSelected = new View.OnClickListener() {

		// Maps the clicked view to a page index. The cover goes to page 0 and always closes the
		// menu; any other view navigates only when a positive page is found.
		public void onClick(View v) {
			int pageTo = -1;
			// Either cover view, the tablet one or the phone button, counts as the cover.
			if (v == cover || v == coverSmartphone){
				pageTo = 0;
				pageSelectorContent.readerController.get().goToPage(pageTo, false);
				menuView.closeMenu();
			}else{ //it's a page or a slide
				// Thumbnails are matched by identity in the pages list.
				if (pageSelectorContent.pages.contains(v)){
					// Entry n in the list shows index n+1, because index 0 is the cover.
					pageTo = pageSelectorContent.pages.indexOf(v)+1;
					
					if(isExperience){
						// With a scheme, the index is a column, resolved to its row-0 page.
						pageTo = pageSelectorContent.readerController.get().mzFile.getPageInScheme(0, pageTo);
					}
					
				}else if(isExperience){
					//it's a slide
					int i_end = pageSelectorContent.slides.size();
					
					// Walks every column that has slides, using keyAt to get the column index.
					for(int i = 0; i<i_end;i++){
						// keyAt returns the column key the slides were stored under, not a list
						// position.
						int tmpColumnIndex = pageSelectorContent.slides.keyAt(i);
						ArrayList<ImageView> currentColumn = pageSelectorContent.slides.get(tmpColumnIndex);
						
						if(currentColumn.contains(v)){
							int slideRowIndex = currentColumn.indexOf(v);
							// List position r holds row r+1, so the row passed to the scheme
							// lookup is position+1.
							pageTo = pageSelectorContent.readerController.get().mzFile.getPageInScheme(slideRowIndex+1, tmpColumnIndex);	
							break;
						}
					}
				}

				// A view that matched nothing leaves pageTo at -1, so the click is ignored.
				if (pageTo > 0){
					pageSelectorContent.readerController.get().goToPage(pageTo, false);
					menuView.closeMenu();
				}
			}
		}
	};

	/**
	 * Set together with hasPageNav when the book has a nav scheme; used to resolve clicks through
	 * the scheme.
	 */
	private boolean isExperience = false;
	/**
	 * True when entries are columns of a nav scheme; enables slide rows and the top-anchored row
	 * position.
	 */
	private boolean hasPageNav = false;

	/**
	 * Entry count including the cover at index 0: scheme columns or book pages.
	 */
	private int numberOfPages;

	/**
	 * 1 for single columns with slides, 2 for pairs; also copied to the content view.
	 */
	private int pageGroupedBy;

	/**
	 * Width and height of page 0's mini thumbnail; only their ratio is used, to shape every entry.
	 */
	private float miniThumbW,miniThumbH;

	/**
	 * Shared entry size set by measurePageNavEntry and used by every measure-and-layout helper.
	 */
	private float pageNavEntryW, pageNavEntryH; //largeur vignette
	/**
	 * Gap between columns or pairs: a quarter entry in single mode, half an entry in paired mode.
	 */
	private float pageSeparatorW; //espace entre vignettes

	public int orientation;


 
	/**
	 * Posted to the view's queue, so callers on any path just record a scroll. Each call pushes
	 * back the hide time.
	 */
	private void showBulleAnimation(){
				// Each call schedules its own check 1.5 s later. With calls at t=0 and t=1000, the
				// check at 1500 sees only 500 ms elapsed and does nothing, and the check at 2500
				// hides the bubble.
				post(new Runnable() {
					public void run(){
						
					// The timestamp is updated on every call, even when a fade-in is already
					// running.
					lastTimeBulleShown = System.currentTimeMillis();

					// Fades in only from the hidden state, so repeated scrolls do not restart the
					// fade.
					if (bulleAnimation == null) {
						pageBulle.setVisibility(View.VISIBLE);

						if(pageSelectorContent.pageGroupedBy == 2)
							pageBulleTxt.setVisibility(View.VISIBLE);

						// Fill before and after keep the bubble fully opaque once the 500 ms fade
						// ends.
						bulleAnimation = new AlphaAnimation(0, 1);
						// The same animation object drives both the bubble and its text in paired
						// mode, so they fade together.
						bulleAnimation.setFillBefore(true);
						bulleAnimation.setFillEnabled(true);
						bulleAnimation.setFillAfter(true);
						bulleAnimation.setDuration(500); 
						pageBulle.startAnimation(bulleAnimation);

						if(pageSelectorContent.pageGroupedBy == 2)
							pageBulleTxt.startAnimation(bulleAnimation);
					}

                    // The delay equals the idle threshold below, so the check runs as soon as the
                    // bubble could be hidden.
                    pageBulle.postDelayed(new Runnable() {

						public void run() {
							// hide the bubble once no scroll happened for 1.5 s
							if ((System.currentTimeMillis() - lastTimeBulleShown) >= 1500) {
								// Fades out over 500 ms, and makes the views invisible only at the
								// end so they do not blink off.
								AlphaAnimation bulleAnimationHide = new AlphaAnimation(1,0);
								bulleAnimationHide.setDuration(500);
								// Visibility is switched only in onAnimationEnd, after the
								// fade-out finishes.
								bulleAnimationHide.setAnimationListener(new Animation.AnimationListener(){

									public void onAnimationEnd(Animation animation) {
										pageBulle.setVisibility(View.INVISIBLE);
										
										if(pageSelectorContent.pageGroupedBy == 2)
											pageBulleTxt.setVisibility(View.INVISIBLE);
									}

									public void onAnimationRepeat(Animation animation) {
									}

									public void onAnimationStart(Animation animation) {
									}

								});
								pageBulle.startAnimation(bulleAnimationHide);
								
								if(pageSelectorContent.pageGroupedBy == 2)
									pageBulleTxt.startAnimation(bulleAnimationHide);

								// Cleared immediately, not at the end of the fade-out, so a scroll
								// during the fade-out starts a new fade-in.
								bulleAnimation = null;
							}
						}
					}, 1500); 
					
					
				}});
	}

	/**
	 * Called on strip scroll: keeps the seek bar in step, shows the bubble and updates its text,
	 * then requests a relayout so the bubble follows the thumb.
	 */
	public void updateScroll(){
		// This fires the seek bar listener, which scrolls to the position the strip already has.
		pageSlide.setProgress(pageSelector.getScrollX());
		showBulleAnimation();

		// Only paired mode shows page numbers in the bubble.
		if(pageSelectorContent.pageGroupedBy == 2){
			// Maps the seek bar fraction onto thumbnail positions: 20 thumbnails at 350/1400 give
			// 20*0.25 + 2 = 7. The float math turns a zero max into a non-finite value, which the
			// cast and clamp below bring back into range.
			int page = (int)((float)pageSelectorContent.pages.size() * pageSlide.getProgress() / pageSlide.getMax() + 2.f);
			// Clearing the low bit rounds down to even, so 7 becomes 6 and the bubble shows "6 -
			// 7".
			page = page & ~1;
			// Clamped to between 2 and the thumbnail count.
			page = Math.min(Math.max(2, page), pageSelectorContent.pages.size());
			if (page <= pageSelectorContent.pages.size()){
				pageBulleTxt.setText(String.format("%d - %d", page, page + 1));
			}else{
				pageBulleTxt.setText(String.format("%d", page));
			}
		}

		// onLayout places the bubble from the seek bar's progress, so a relayout is needed after
		// each progress change.
		requestLayout();
	}


}
