/*
 * Shows a full-screen ad for one ad id: a loader first, then the FCAdView above it once the view
 * reports that its update has ended. The id and campaign JSON come from initFragment before the
 * fragment is shown, and they are saved and restored when the fragment is recreated. When the
 * update ends, OnUpdateEnd swaps the loader for the ad, notifies the listeners, picks a background
 * image for the orientation and, for a positive duration, schedules the end callback on a
 * main-thread handler that onDestroy clears.
 */
package com.melvarex.fcad;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FCAdFragment extends Fragment implements FCAdUpdate.OnUpdateListener {

	private FCAdView	fcadView;
	private FCAdLoader	loader;
	private FCAdViewListener		listener;
	private final Handler		handler = new Handler(Looper.getMainLooper());
	private FCDeliverContentListener	deliverContentlistener;
	private FCAdData	data;
	
	private String	adId;
	private String	json;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Values restored from a saved state replace those from initFragment, which a recreated
		// fragment no longer has.
		if ( savedInstanceState!=null ) {
			adId = savedInstanceState.getString("adId");
			json = savedInstanceState.getString("json");
		}
		FrameLayout adLayout = new FrameLayout(getActivity());
		
		loader = (FCAdLoader)inflater.inflate(ResourcesManager.getResourseIdByName(getActivity().getPackageName(), "layout", "fcadloader"), container, false);	
		
		fcadView = (FCAdView)inflater.inflate(ResourcesManager.getResourseIdByName(getActivity().getPackageName(),"layout", "fcadview"), container, false);

		
	    fcadView.setBackgroundColor(0xFF000000);
		
		// The ad data must be set on the view before the campaign starts; this fragment is passed
		// as the update listener that receives OnUpdateEnd.
		fcadView.initAdData(adId, json, listener);
		fcadView.startCampaign(this);
		fcadView.displayCloseButton();
		data = FCAdData.getInstance(adId);
	
		fcadView.OnUpdateEnd();
	
		// The ad view is added last, so it is drawn above the loader.
		adLayout.addView(loader);
		adLayout.addView(fcadView);

		return adLayout;
	}
	
	public void initFragment(String id_ad, String ad_json) {
		adId = id_ad;
		json = ad_json;
	}
	
	public void setFCAdViewListener(FCAdViewListener list) {
		listener = list;
	}
	public void setFCDeliverContentListener(FCDeliverContentListener list) {
		deliverContentlistener = list;
	}
	
	
	/**
	 * Has an effect only after onCreateView, because the loader is created there.
	 */
	public void setLoaderBackground(Drawable image) {
		if (loader != null) {
			loader.setImageBackground(image);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("adId", adId);
		outState.putString("json", json);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void OnUpdateEnd() {
		fcadView.setVisibility(View.VISIBLE);
		loader.setVisibility(View.GONE);

		if ( listener!=null ) {
			
			listener.onFCAdReadyToDisplay();
		}
		
		// Dates use the yyyy-MM-dd format, and a date that fails to parse stays at the current
		// time; with a good start date and a bad end date, the period reported runs from the start
		// date to now.
		if ( data.getCurrentEntrie().deliverContentDuringAdActivationPeriod && deliverContentlistener!=null ) {
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date startDeliverDate = new Date();
			Date endDeliverDate = new Date();
			
			try {
				startDeliverDate = dateFormat.parse(data.getCurrentEntrie().deliverContentStartDate);
				endDeliverDate = dateFormat.parse(data.getCurrentEntrie().deliverContentEndDate);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			
			deliverContentlistener.onFCADisDeliveringContentOnPeriod(startDeliverDate, endDeliverDate);
		}

		// Portrait is used only when the activity requested exactly SCREEN_ORIENTATION_PORTRAIT
		// and a portrait file exists; otherwise landscape is preferred, with portrait as the last
		// fallback.
		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && data.getFilePortrait() != null) {
				fcadView.setImageBackground(data.getFilePortrait());
		} else if (data.getFileLandscape() != null) {
				fcadView.setImageBackground(data.getFileLandscape());
		} else if (data.getFilePortrait() != null) {
				fcadView.setImageBackground(data.getFilePortrait());
		}
		// A duration of 5 posts onFCAdEnd 5000 ms later, and it is skipped if the close button was
		// pushed by then; zero or less schedules nothing.
		int duration = data.getCurrentEntrie().duration;
		if (duration > 0) {
			handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  if(listener!=null && !fcadView.isCloseButtonPushed()) listener.onFCAdEnd();
			  }
			}, data.getCurrentEntrie().duration*1000);
		}
	}
}
