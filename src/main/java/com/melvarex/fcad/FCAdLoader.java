/*
 * Custom ViewGroup that shows a loading screen. After inflation it finds its background, overlay
 * and loader images by resource name and starts the loader's frame animation. It then lays the
 * children out itself: the background and the overlay fill the whole area, and the loader is a
 * centred square one sixth of the shorter side. onFinishInflate must run before onLayout or
 * setImageBackground, because it fills the fields they use.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FCAdLoader extends ViewGroup  {
	
	private AnimationDrawable animationLoader = null;
	private ImageView imageLoader = null;
	private View overlay = null;
    private ImageView imageBackground = null;
	
	public FCAdLoader(Context context) {
		super(context);
	}
	
	public FCAdLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FCAdLoader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        // Each lookup resolves the id by name in the host app's package, so a layout without that
        // id leaves the field null and it is skipped during layout.
        overlay = findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "loader_overlay"));
        imageBackground=(ImageView) findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "loader_background"));
        imageLoader = (ImageView)findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(),"id", "image_loader"));
        
        if (imageLoader != null){
        	imageLoader.setVisibility(View.VISIBLE);
        	// The loader's drawable must be an AnimationDrawable, or this cast throws
        	// ClassCastException. setVisible(true, true) restarts it from its first frame before
        	// start().
        	animationLoader=(AnimationDrawable) imageLoader.getDrawable();
        	animationLoader.setCallback(imageLoader);
        	animationLoader.setVisible(true, true);
        	animationLoader.start();
        }
    }

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w=r-l;
		int h=b-t;
		int loaderWidth = 0;
		// The loader side is a sixth of the shorter dimension: for 1080x1920, w < h gives 180, so
		// the loader spans 450..630 horizontally and 870..1050 vertically.
		if (w > h)
            loaderWidth = h/6;
		else
			loaderWidth = w/6;
		
		if (imageBackground != null){
            imageBackground.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            imageBackground.layout(0, 0, w, h);
        }
		
        if (imageLoader != null){
        	imageLoader.measure(MeasureSpec.makeMeasureSpec(loaderWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(loaderWidth,MeasureSpec.EXACTLY));
        	imageLoader.layout(w/2-loaderWidth/2, h/2-loaderWidth/2, w/2+loaderWidth/2, h/2+loaderWidth/2);        	
        }
        if (overlay != null){
        	overlay.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            overlay.layout(0, 0, w, h);   
        }
	}


	/**
	 * Needs a layout that contained loader_background, since imageBackground is only set in
	 * initView.
	 */
	public void setImageBackground (Drawable image){
		imageBackground.setImageDrawable(image);
	}

}
