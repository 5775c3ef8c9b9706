/*
 * Lays out a settings panel in two rounded panels: the top one holds a brightness icon, title and
 * slider, and the bottom one holds a tutorial icon, title and three rows, each with a separator
 * line, a text and an image. Child views are found lazily on the first measure or layout pass that
 * can see them. onMeasure sizes every child as a percentage of the offered width, and onLayout
 * then places each child relative to siblings already placed. After the first layout the slider
 * gets a thumb and track built from bitmaps. Dragging the slider writes the system brightness and
 * the activity window brightness.
 */
package com.melvarex.widget.readerMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvarex.los.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;

public class FCSettingsContentMenuView extends ViewGroup
{
	@SuppressWarnings("unused")
	private TextView				lightTitle;
	@SuppressWarnings("unused")
	private SeekBar					lightSlider;
	@SuppressWarnings("unused")
	private TextView				tutorialTitle;
	@SuppressWarnings("unused")
	private ImageView				lightIcon;
	@SuppressWarnings("unused")
	private ImageView				tutorialIcon;
	@SuppressWarnings("unused")
	private TextView				firstTutorial, secondTutorial, thirdTutorial;
	@SuppressWarnings("unused")
	private ImageView				firstTutorialImage, secondTutorialImage, thirdTutorialImage;
	@SuppressWarnings("unused")
	private View					topBack, bottomBack;
	@SuppressWarnings("unused")
	private View					separator1, separator2, separator3;
	
	/**
	 * Set only once settings_top_back is found; until then every measure and layout pass repeats
	 * the lookups.
	 */
	private boolean					widgetsInitialized	= false;
	/**
	 * Keeps initializeLightThumb to one run, so later changes to the slider's size do not rebuild
	 * its bitmaps.
	 */
	private boolean					lightThumbInitialized = false;

	public FCSettingsContentMenuView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FCSettingsContentMenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FCSettingsContentMenuView(Context context)
	{
		super(context);
	}

	/**
	 * Looks up all children by id. It can run before the children are added, because the flag
	 * stays false and the next pass retries. Once found, it styles the panels, syncs the slider
	 * with the system brightness and attaches the slider listener.
	 */
	private void initializeWidgets()
	{
		if (widgetsInitialized == false)
		{
			this.topBack = findViewById(R.id.settings_top_back);
			this.bottomBack = findViewById(R.id.settings_bottom_back);
			this.lightIcon = (ImageView) findViewById(R.id.settings_light_icon);
			this.lightTitle = (TextView) findViewById(R.id.settings_light_title);
			this.lightSlider = (SeekBar) findViewById(R.id.settings_light_slider);
			
			this.tutorialTitle = (TextView) findViewById(R.id.settings_tutorial_title);
			
			this.separator1 = findViewById(R.id.settings_separator_1);
			this.separator2 = findViewById(R.id.settings_separator_2);
			this.separator3 = findViewById(R.id.settings_separator_3);
			
			this.firstTutorial = (TextView) findViewById(R.id.settings_first_tutorial);
			this.secondTutorial = (TextView) findViewById(R.id.settings_second_tutorial);
			this.thirdTutorial = (TextView) findViewById(R.id.settings_third_tutorial);
			
			this.tutorialIcon = (ImageView) findViewById(R.id.settings_tutorial_icon);
			
			this.firstTutorialImage = (ImageView) findViewById(R.id.settings_first_tutorial_image);
			this.secondTutorialImage = (ImageView) findViewById(R.id.settings_second_tutorial_image);
			this.thirdTutorialImage = (ImageView) findViewById(R.id.settings_third_tutorial_image);
			
			// Only topBack is checked; the other lookups are taken as found together with it.
			if (topBack != null)
			{
				widgetsInitialized = true;
				
				// One PaintDrawable instance is shared by both panels, so a change to its color or
				// radius shows on both.
				PaintDrawable roundedCornerBack = new PaintDrawable();
				roundedCornerBack.getPaint().setColor(this.getContext().getResources().getColor(R.color.SettingPanelsColor));
				roundedCornerBack.setCornerRadius(6);
				
				topBack.setBackgroundDrawable(roundedCornerBack);
				bottomBack.setBackgroundDrawable(roundedCornerBack);
				
				// Skips the system settings read when the view is drawn in a layout editor
				// preview.
				if (isInEditMode() == false)
				{
					try
					{
						// System brightness runs from 0 to 255 and the slider shows a percentage,
						// e.g. 128 * 100 / 255 = 50 with integer division. If the setting is
						// missing, the slider keeps its current progress.
						int brightness = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
						lightSlider.setProgress(brightness * 100 / 255);
					}
					catch (SettingNotFoundException e)
					{
					}
				}
				
				lightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Sends one statistics tag when the thumb is released, not one for every
						// progress step.
						StatisticManager.sendTag(
								new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_LUMINOSITY_MODIFICATION).withXitiType(StatisticConstants.XitiType.action),
								StatisticConstants.StatisticType.FLURRY,
								StatisticConstants.StatisticType.XITI);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// The percentage is converted back to 0 to 255 and stored, e.g. 50 gives
						// 127, so the round trip 128 → 50 → 127 loses precision. The window is
						// also set to a 0.0 to 1.0 fraction so the change shows at once. That
						// fraction is clamped to 0.05, so progress 0 to 4 all give 0.05. The cast
						// requires an Activity context.
						if (fromUser == true)
						{
							Settings.System.putInt(FCSettingsContentMenuView.this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
									progress * 255 / 100);
							
							WindowManager.LayoutParams params = ((Activity) getContext()).getWindow().getAttributes();
							params.screenBrightness = progress / 100.0f;
							
							if (params.screenBrightness < 0.05f)
							{
								params.screenBrightness = 0.05f;
							}
							
							((Activity) FCSettingsContentMenuView.this.getContext()).getWindow().setAttributes(params);
						}
						else
						{
							// Any change not made by the user is replaced with the stored system
							// value, so code cannot leave the slider away from the real
							// brightness.
							try
							{
								int brightness = Settings.System.getInt(FCSettingsContentMenuView.this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
								lightSlider.setProgress(brightness * 100 / 255);
							}
							catch (SettingNotFoundException e)
							{
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Uses the sizes from onMeasure, with betweenPanel (2.5% of width) as both the outer margin
	 * and the gap. Each child reads getBottom or getRight from a sibling placed earlier, so
	 * reordering these calls would read stale positions. Example for width 1000: betweenPanel is
	 * 25, and topBack spans (25,25) to (975,357).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		this.initializeWidgets();
		
		int betweenPanel = (int) ((double) this.getMeasuredWidth() * 2.5 / 100.0);
		
		this.topBack.layout(betweenPanel, betweenPanel, this.topBack.getMeasuredWidth() + betweenPanel, this.topBack.getMeasuredHeight() + betweenPanel);
		this.bottomBack.layout(
				betweenPanel,
				this.topBack.getBottom() + betweenPanel,
				this.bottomBack.getMeasuredWidth() + betweenPanel,
				this.topBack.getBottom() + betweenPanel + this.bottomBack.getMeasuredHeight());
		
		// The icon inset is 15% of the top panel height, e.g. 332 * 15 / 100 = 49.
		int lightIconStartOffset = this.topBack.getMeasuredHeight() * 15 / 100;
		this.lightIcon.layout(
				this.topBack.getLeft() + lightIconStartOffset,
				this.topBack.getTop() + lightIconStartOffset,
				this.topBack.getLeft() + lightIconStartOffset + this.lightIcon.getMeasuredWidth(),
				this.topBack.getTop() + lightIconStartOffset + this.lightIcon.getMeasuredHeight());
		
		this.lightTitle.layout(
				this.lightIcon.getRight() + betweenPanel,
				this.lightIcon.getTop(),
				this.lightIcon.getRight() + betweenPanel + this.lightTitle.getMeasuredWidth(),
				this.lightIcon.getTop() + this.lightTitle.getMeasuredHeight());
		
		// Centred horizontally in topBack and vertically between the title's bottom and the
		// panel's bottom.
		this.lightSlider.layout(
				(this.topBack.getLeft() + this.topBack.getRight() - this.lightSlider.getMeasuredWidth()) / 2,
				(this.lightTitle.getBottom() + this.topBack.getBottom() - this.lightSlider.getMeasuredHeight()) / 2,
				(this.topBack.getLeft() + this.topBack.getRight() + this.lightSlider.getMeasuredWidth()) / 2,
				(this.lightTitle.getBottom() + this.topBack.getBottom() + this.lightSlider.getMeasuredHeight()) / 2);
		
		// Uses lightIcon's measured size and the same inset, measured the same way, so the
		// tutorial icon lines up with the light icon.
		this.tutorialIcon.layout(
				this.topBack.getLeft() + lightIconStartOffset,
				this.bottomBack.getTop() + lightIconStartOffset,
				this.topBack.getLeft() + lightIconStartOffset + this.lightIcon.getMeasuredWidth(),
				this.bottomBack.getTop() + lightIconStartOffset + this.lightIcon.getMeasuredHeight());
		
		// Aligned to lightIcon's right edge; this works because both icons share the same left and
		// width.
		this.tutorialTitle.layout(
				this.lightIcon.getRight() + betweenPanel,
				this.bottomBack.getTop() + lightIconStartOffset,
				this.lightIcon.getRight() + betweenPanel + this.tutorialTitle.getMeasuredWidth(),
				this.bottomBack.getTop() + lightIconStartOffset + this.tutorialTitle.getMeasuredHeight());

		this.separator1.layout(
				this.topBack.getLeft(),
				this.tutorialTitle.getBottom() + betweenPanel,
				this.topBack.getLeft() + this.separator1.getMeasuredWidth(),
				this.tutorialTitle.getBottom() + betweenPanel + this.separator1.getMeasuredHeight());
		
		// Right-aligned to the separator, whose right edge is the panel's right edge because
		// separators are measured at panel width.
		this.firstTutorial.layout(
				this.separator1.getRight() - this.firstTutorial.getMeasuredWidth(),
				this.separator1.getBottom() + betweenPanel,
				this.separator1.getRight(),
				this.separator1.getBottom() + betweenPanel + this.firstTutorial.getMeasuredHeight());
		
		// Centres the image on x = textLeft / 2, which lies halfway between this view's left edge
		// and the text. For width 1000 the text left is 975 - 665 = 310, so a 171 px image spans
		// 69 to 240.
		this.firstTutorialImage.layout(
				(this.firstTutorial.getLeft() - this.firstTutorialImage.getMeasuredWidth()) / 2,
				this.firstTutorial.getTop(),
				(this.firstTutorial.getLeft() + this.firstTutorialImage.getMeasuredWidth()) / 2,
				this.firstTutorial.getTop() + this.firstTutorialImage.getMeasuredHeight());
		
		this.separator2.layout(
				this.topBack.getLeft(),
				this.firstTutorial.getBottom() + betweenPanel,
				this.topBack.getLeft() + this.separator2.getMeasuredWidth(),
				this.firstTutorial.getBottom() + betweenPanel + this.separator2.getMeasuredHeight());

		this.secondTutorial.layout(
				this.separator2.getRight() - this.secondTutorial.getMeasuredWidth(),
				this.separator2.getBottom() + betweenPanel,
				this.separator2.getRight(),
				this.separator2.getBottom() + betweenPanel + this.secondTutorial.getMeasuredHeight());
		
		this.secondTutorialImage.layout(
				(this.secondTutorial.getLeft() - this.secondTutorialImage.getMeasuredWidth()) / 2,
				this.secondTutorial.getTop(),
				(this.secondTutorial.getLeft() + this.secondTutorialImage.getMeasuredWidth()) / 2,
				this.secondTutorial.getTop() + this.secondTutorialImage.getMeasuredHeight());
		
		this.separator3.layout(
				this.topBack.getLeft(),
				this.secondTutorial.getBottom() + betweenPanel,
				this.topBack.getLeft() + this.separator3.getMeasuredWidth(),
				this.secondTutorial.getBottom() + betweenPanel + this.separator3.getMeasuredHeight());
		
		this.thirdTutorial.layout(
				this.separator3.getRight() - this.thirdTutorial.getMeasuredWidth(),
				this.separator3.getBottom() + betweenPanel,
				this.separator3.getRight(),
				this.separator3.getBottom() + betweenPanel + this.thirdTutorial.getMeasuredHeight());
		
		this.thirdTutorialImage.layout(
				(this.thirdTutorial.getLeft() - this.thirdTutorialImage.getMeasuredWidth()) / 2,
				this.thirdTutorial.getTop(),
				(this.thirdTutorial.getLeft() + this.thirdTutorialImage.getMeasuredWidth()) / 2,
				this.thirdTutorial.getTop() + this.thirdTutorialImage.getMeasuredHeight());
		
		// Runs here, not in onMeasure, so that the slider's measured size is final and its fields
		// are set.
		if (this.lightThumbInitialized == false) this.initializeLightThumb();
	}

	/**
	 * The thumb is a square as tall as the slider. The track is a transparent strip as wide as the
	 * slider and one third as tall, built from a left cap, a right cap and a stretched middle,
	 * inset by one slider height at each end. For width 1000 the slider is 712 by 50, giving a 16
	 * px track. The left cap goes at 50 to 66, the right cap at 646 to 662, and the middle fills
	 * 66 to 646.
	 */
	private void initializeLightThumb() {
		Bitmap thumb = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.reglages_light_btn);
		Bitmap thumbScaled = Bitmap.createScaledBitmap(thumb, this.lightSlider.getMeasuredHeight(), this.lightSlider.getMeasuredHeight(), true);
		BitmapDrawable thumbDrawable = new BitmapDrawable(this.getContext().getResources(), thumbScaled);
		this.lightSlider.setThumb(thumbDrawable);
		
		int progressHeight = this.lightSlider.getMeasuredHeight() / 3;
		Bitmap progressBmp = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.reglages_light_barre);
		// Scales to the track height while keeping the aspect ratio, so the caps are taken as
		// progressHeight-wide squares at each end.
		Bitmap progressBmpScaled = Bitmap.createScaledBitmap(progressBmp, progressBmp.getWidth() * progressHeight / progressBmp.getHeight(), progressHeight, true);
		// A new ARGB_8888 bitmap starts transparent, so everything outside the three drawn pieces
		// stays clear.
		Bitmap progressToShow = Bitmap.createBitmap(this.lightSlider.getMeasuredWidth(), progressHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(progressToShow);
		Paint paint = new Paint();
		canvas.drawBitmap(progressBmpScaled, new Rect(0, 0, progressHeight, progressHeight), new Rect(this.lightSlider.getMeasuredHeight(), 0, this.lightSlider.getMeasuredHeight()
				+ progressHeight, progressHeight), paint);
		canvas.drawBitmap(progressBmpScaled, new Rect(progressBmpScaled.getWidth() - progressHeight, 0, progressBmpScaled.getWidth(), progressHeight), new Rect(
				this.lightSlider.getMeasuredWidth() - this.lightSlider.getMeasuredHeight() - progressHeight, 0, this.lightSlider.getMeasuredWidth() - this.lightSlider.getMeasuredHeight(),
				progressHeight), paint);
		canvas.drawBitmap(progressBmpScaled, new Rect(progressHeight, 0, progressBmpScaled.getWidth() - progressHeight, progressHeight), new Rect(
				this.lightSlider.getMeasuredHeight() + progressHeight, 0, this.lightSlider.getMeasuredWidth() - this.lightSlider.getMeasuredHeight() - progressHeight, progressHeight), paint);
		BitmapDrawable progressDrawable = new BitmapDrawable(this.getContext().getResources(), progressToShow);
		// With CENTER gravity the bitmap is centred in the bounds the SeekBar gives it, not
		// stretched.
		progressDrawable.setGravity(Gravity.CENTER);
		this.lightSlider.setProgressDrawable(progressDrawable);
		
		this.lightThumbInitialized = true;
	}

	/**
	 * Every size comes from the width alone. Panels take 95% of it and gaps 2.5%. The top panel is
	 * 35% of the panel width tall. The bottom panel is 186% of the panel width tall, but grows so
	 * both panels and three gaps fill the offered height. For 1000 by 2000: the top panel is 332
	 * and the bottom 1767, because 2000 - 332 - 75 = 1593 is smaller.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		this.initializeWidgets();
		
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int panelWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;
		int betweenPanel = (int) ((double) MeasureSpec.getSize(widthMeasureSpec) * 2.5 / 100.0);

		this.topBack.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(panelWidth * 35 / 100, MeasureSpec.EXACTLY));
		
		int bottomBackHeight = panelWidth * 186 / 100;
		if (bottomBackHeight < height - this.topBack.getMeasuredHeight() - betweenPanel * 3) {
			bottomBackHeight = height - this.topBack.getMeasuredHeight() - betweenPanel * 3;
		}
		this.bottomBack.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottomBackHeight, MeasureSpec.EXACTLY));
		
		// Three gaps: above the top panel, between the panels and below the bottom panel.
		int resultingHeight = this.bottomBack.getMeasuredHeight() + this.topBack.getMeasuredHeight() + betweenPanel * 3;
		
		
		// Reports this height whatever the height spec's mode, so it can exceed the offered size,
		// e.g. 2174 for 2000.
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resultingHeight);
		
		int lightIconSize = MeasureSpec.makeMeasureSpec(panelWidth * 14 / 100, MeasureSpec.EXACTLY);
		this.lightIcon.measure(lightIconSize, lightIconSize);
		this.tutorialIcon.measure(lightIconSize, lightIconSize);
		
		int lightTitleWidth = MeasureSpec.makeMeasureSpec(panelWidth * 75 / 100, MeasureSpec.EXACTLY);
		this.lightTitle.measure(lightTitleWidth, lightIconSize);
		// Text size is half the measured height, which is the icon size: 14% of 950 = 133, giving
		// 66.5 px.
		this.lightTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.lightTitle.getMeasuredHeight() * 0.5f);
		
		this.tutorialTitle.measure(lightTitleWidth, lightIconSize);
		this.tutorialTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.tutorialTitle.getMeasuredHeight() * 0.5f);
		
		// The slider is two gaps tall, and that height also sets the thumb size in
		// initializeLightThumb.
		this.lightSlider.measure(lightTitleWidth, MeasureSpec.makeMeasureSpec(betweenPanel * 2, MeasureSpec.EXACTLY));
		
		// Separators are 2 px lines across the full panel width.
		this.separator1.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2, MeasureSpec.EXACTLY));
		this.separator2.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2, MeasureSpec.EXACTLY));
		this.separator3.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2, MeasureSpec.EXACTLY));
		
		int tutorialImageSize = MeasureSpec.makeMeasureSpec(panelWidth * 18 / 100, MeasureSpec.EXACTLY);
		this.firstTutorialImage.measure(tutorialImageSize, tutorialImageSize);
		this.secondTutorialImage.measure(tutorialImageSize, tutorialImageSize);
		this.thirdTutorialImage.measure(tutorialImageSize, tutorialImageSize);
		
		int tutorialTextWidth = MeasureSpec.makeMeasureSpec(panelWidth * 70 / 100, MeasureSpec.EXACTLY);
		int tutorialTextHeight1 = MeasureSpec.makeMeasureSpec(panelWidth * 20 / 100, MeasureSpec.EXACTLY);
		int tutorialTextHeight2 = MeasureSpec.makeMeasureSpec(panelWidth * 20 / 100, MeasureSpec.EXACTLY);
		// The third text box is three times as tall as the first two.
		int tutorialTextHeight3 = MeasureSpec.makeMeasureSpec(panelWidth * 60 / 100, MeasureSpec.EXACTLY);
		
		this.firstTutorial.measure(tutorialTextWidth, tutorialTextHeight1);
		this.secondTutorial.measure(tutorialTextWidth, tutorialTextHeight2);
		this.thirdTutorial.measure(tutorialTextWidth, tutorialTextHeight3);
		
		// The size derived from the first text and its box is applied to all three, so they match.
		// The second and third texts are not measured against their own boxes.
		float firstTutorialTextSize = Utils.minimalTextSizeForTextView(this.firstTutorial.getMeasuredWidth(),
				this.firstTutorial.getMeasuredHeight(), this.firstTutorial.getPaint(), this.firstTutorial.getText());
		float tutorialTextSize = firstTutorialTextSize;
		this.firstTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, tutorialTextSize);
		this.secondTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, tutorialTextSize);
		this.thirdTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, tutorialTextSize);
		
		
	}
}
