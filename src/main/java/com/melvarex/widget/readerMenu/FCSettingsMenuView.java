/*
 * Wraps the settings content in a ScrollView: both children are measured with this view's own
 * specs and both are placed at the origin. The child lookup runs lazily and repeats until the
 * scroll view is found.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melvarex.los.R;

public class FCSettingsMenuView extends ViewGroup
{
	
	@SuppressWarnings("unused")
	private FCSettingsContentMenuView	scrollViewContent;
	@SuppressWarnings("unused")
	private ScrollView					scrollView;
	/**
	 * Stays false until the ScrollView lookup succeeds, so early passes retry.
	 */
	private boolean						widgetInitialized	= false;
	
	public FCSettingsMenuView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public FCSettingsMenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FCSettingsMenuView(Context context)
	{
		super(context);
	}
	
	private void initializeWidgets()
	{
		if (widgetInitialized == false)
		{
			this.scrollView = (ScrollView) this.findViewById(R.id.settings_panel_scroll);
			this.scrollViewContent = (FCSettingsContentMenuView) this.findViewById(R.id.settings_panel_content);
			
			if (this.scrollView != null)
			{
				widgetInitialized = true;
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		this.initializeWidgets();
		
		this.scrollView.layout(0, 0, this.scrollView.getMeasuredWidth(), this.scrollView.getMeasuredHeight());
		// The content is also laid out here, directly at (0,0), at its own measured size.
		this.scrollViewContent.layout(0, 0, this.scrollViewContent.getMeasuredWidth(), this.scrollViewContent.getMeasuredHeight());
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		this.initializeWidgets();
		
		// Sets this view's own size from the specs before the children are measured.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		this.scrollView.measure(widthMeasureSpec, heightMeasureSpec);
		// The content gets the same specs, but it reports its own height, which can exceed the
		// offered height.
		this.scrollViewContent.measure(widthMeasureSpec, heightMeasureSpec);
		
	}
}
