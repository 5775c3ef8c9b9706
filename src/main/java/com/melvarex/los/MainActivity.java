/*
 * Hosts the app's fragment container. On creation it records whether the device is a tablet (free
 * rotation) or a phone (portrait only) and captures display metrics into static fields. It also
 * makes sure the shared GenericMagDataHolder holds one BillingManager, and adds the splash
 * fragment unless a fragment tagged as the main screen already exists. Back presses go to that
 * main fragment first; when it declines them the process exits. Billing activity results are
 * routed to the shared BillingManager.
 */
package com.melvarex.los;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.melvarex.billing.BillingManager;
import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.StatisticManager;

public class MainActivity extends Activity
{

	/*******************************************************************************/
	// ATTRIBUTES //
	/*******************************************************************************/
	
	public static boolean DEVICE_IS_A_TABLET;
	/**
	 * Set in onCreate; getPixelHeightForInch reads it, so it needs an activity to have been
	 * created first.
	 */
	public static DisplayMetrics displayMetrics;
	
	private FragmentManager fragmentManager;
	private GenericMagDataHolder genericMagDataHolder;
	private MainFragment mainFragment;
	private BillingManager billingManager;
	private SplashScreenFragment splashScreenFragment;
	
	
	/*******************************************************************************/
	// METHODS //
	/*******************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		boolean isTablet = getResources().getBoolean(R.bool.isTablet); // check if device is a tablet or a phone
		if (isTablet)
		{
			DEVICE_IS_A_TABLET = true;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DEVICE_IS_A_TABLET = false;
		}

		setContentView(R.layout.activity_main);
		
		// Turns off HTTP keep-alive for the whole process.
		System.setProperty("http.keepAlive", "false"); 
		this.getWindow().getDecorView().getBackground().setDither(true);
		this.getWindow().setFormat(PixelFormat.RGBA_8888); 
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		// Only the first creation builds a BillingManager; recreated activities reuse the one in
		// the holder.
		if(genericMagDataHolder.getBillingManager() == null)
		{
			billingManager = new BillingManager(this);
			genericMagDataHolder.setBillingManager(billingManager);
		}
		
		fragmentManager = this.getFragmentManager();
		// A main fragment may survive activity recreation; the splash is added only when none is
		// found.
		mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
		
		if(mainFragment == null)
		{
			splashScreenFragment = new SplashScreenFragment();
			FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
			// commitAllowingStateLoss lets the add go through even after state has been saved.
			fragmentTransaction.add(R.id.main_frame, splashScreenFragment, GenericConst.SPLASH_SCREEN_FRAGMENT_TAG)
			.commitAllowingStateLoss();
		}
	}
	
	
	@Override 
	public void onBackPressed() 
	{
		if(mainFragment == null)
		{
			mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
		}
		
		// The main fragment gets the first chance to consume the back press.
		if(mainFragment == null || !mainFragment.onBackButtonPressedEventHandled())
		{
			super.onBackPressed(); 
			// onDestroy is called directly so the statistics session is stopped before System.exit
			// ends the process.
			onDestroy();
			System.exit(0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Pass on the activity result to the helper for handling
		billingManager = genericMagDataHolder.getBillingManager();
		// Results the billing manager does not consume fall through to the default handling.
		if (!billingManager.handleActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		StatisticManager.stopSession(this);
		super.onDestroy();
	}
	
	/*******************************************************************************/
	// GETTERS & SETTERS //
	/*******************************************************************************/
	
	public static int getPixelHeightForInch(float inchHeight)
	{
		// Example: ydpi 320 and 0.5 inch give 160 pixels; fractions are truncated by the int cast.
		return (int)(displayMetrics.ydpi * inchHeight);
	}
	
}
