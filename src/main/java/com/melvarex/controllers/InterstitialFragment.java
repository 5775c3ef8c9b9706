/*
 * Shows an interstitial ad on the splash screen and then swaps in the main screen. By default the
 * inherited ad view is used; calling useSAS before the view is created switches to a Smart
 * AdServer interstitial. Each way the ad can end (a click, the ad finishing, SAS state change type
 * 2, or SAS load failure) calls flipToContentView. That method first moves any leftover V3 issue
 * files to local storage and, once moving finishes or when none remain, replaces this fragment
 * with the main fragment.
 */
package com.melvarex.controllers;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.fcad.FCDeliverContentListener;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.V3MigrationManager;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import java.util.Date;

public class InterstitialFragment extends FCAdFragment implements
		FCAdViewListener, FCDeliverContentListener {

	/**
	 * Read only in onCreateView, so useSAS has effect only if it is called before the view is
	 * created.
	 */
	private boolean useSAS = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (useSAS) {
			return launchSAS();
		} else {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The loader background is set before the superclass finishes setting up the view.
		Drawable drawable = getActivity().getResources().getDrawable(
				R.drawable.splash_background);
		setLoaderBackground(drawable);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void initFragment(String domainName, String rscsDirectoryName) {
		// Both listeners must be registered before the superclass initializes, so that callbacks
		// raised during setup reach this fragment.
		setFCAdViewListener(this);
		setFCDeliverContentListener(this);
		super.initFragment(domainName, rscsDirectoryName);
	}

	@Override
	public void onFCAdClick(String actionURL) {
		// The click opens the ad URL in an external viewer and also leaves the splash, so
		// returning to the app lands on the main screen.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(actionURL));
		startActivity(browserIntent);

		flipToContentView();
	}

	@Override
	public void onFCAdEnd() {
		flipToContentView();
	}

	@Override
	public void onFCADJSONReceived(boolean covert) {
		// NO need to treat this
	}

	@Override
	public void onFCAdReadyToDisplay() {
		// NO need to treat this ...
	}

	/**
	 * A new manager is created on each call. When files are moved, the screen switch waits for the
	 * migration callback instead of happening immediately.
	 */
	private void flipToContentView() {

		V3MigrationManager v3MigrationManager = new V3MigrationManager();
		v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
		if (v3MigrationManager.areV3IssuesFilesStillInStorage()) {
			v3MigrationManager.moveV3IssuesToLocalStorage();
		} else {
			this.changeSplashScreenFragmentByMainFragment();
		}
	}

	V3MigrationManager.V3MigrationCallback v3MigrationCallback = new V3MigrationManager.V3MigrationCallback() {

		@Override
		public void onMigratingFilesFinished() {
			changeSplashScreenFragmentByMainFragment();
		}
	};

	private void changeSplashScreenFragmentByMainFragment() {
		String tag = GenericConst.MAIN_SCREEN_FRAGMENT_TAG;
		// The callback can arrive after this fragment is detached. In that case getActivity is
		// unusable, so nothing is done.
		if (isAdded()) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			// The tag check keeps a second main fragment from being added if several end events
			// fire.
			if (fragmentManager.findFragmentByTag(tag) == null) {
				final MainFragment mainFragment = new MainFragment();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.fade_in,
						R.animator.fade_out);
				// State loss is allowed because the switch can happen while the activity is saving
				// state.
				transaction.replace(R.id.main_frame, mainFragment, tag)
						.commitAllowingStateLoss();
			}
		}
	}

	public void useSAS() {
		useSAS = true;
	}

	private SASInterstitialView launchSAS() {
		SASInterstitialView interstitialSASView = new SASInterstitialView(
				getActivity());
		View rotatingImageLoader = new SASRotatingImageLoader(getActivity());
		rotatingImageLoader.setBackgroundColor(Color.BLACK);
		interstitialSASView.setLoaderView(rotatingImageLoader);
		interstitialSASView
				.addStateChangeListener(new SASAdView.OnStateChangeListener() {
					@Override
					public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
						switch (stateChangeEvent.getType()) {
						// Only event type 2 leaves the splash screen; all other types are ignored.
						case 2:
							flipToContentView();
							break;
						default:
							break;
						}
					}
				});

		SASAdView.AdResponseHandler interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {

			@Override
			public void adLoadingFailed(Exception e) {
				// A failed load still leads to the main screen, so the user is not left on the
				// splash.
				flipToContentView();
			}

			@Override
			public void adLoadingCompleted(SASAdElement adElement) {
			}
		};

		// The site and format ids are parsed with Integer.valueOf, which throws
		// NumberFormatException if either is not a decimal integer.
		interstitialSASView
				.loadAd(Integer.valueOf(AppParameters.SAS_SITE_ID_ANDROID),
						AppParameters.SAS_PAGE_ID_ANDROID,
						Integer.valueOf(AppParameters.SAS_FORMAT_ID_ANDROID),
						true, "", interstitialSASResponseHandler);

		return interstitialSASView;
	}

	@Override
	public void onFCADisDeliveringContentOnPeriod(Date startDeliverDate,
			Date endDeliverDate) {
		// The delivery window reported by the ad server is stored through the secure data handler
		// for use elsewhere.
		SecureDataHandler.getSecureDataHandler()
				.setInterstitielDelivryContentPeriod(startDeliverDate,
						endDeliverDate);
	}

}
