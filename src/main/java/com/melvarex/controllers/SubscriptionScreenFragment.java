/*
 * Runs the subscription screen, which offers store subscriptions bought through the shared billing
 * manager and a login to the editor's own subscription, and which can also show an ad banner.
 * onCreateView sets everything up: it registers a purchase callback, inflates the
 * SubscriptionView, reads from the fragment tag which section to show, then fills in prices and
 * the editor login state from SecureDataHandler. Button clicks come back through
 * subscriptionViewCallback, which starts purchases, runs the editor login through
 * EditorSubscriptionManager, or clears the stored login. The banner methods react to
 * FCAdViewListener events, and most user actions also send a statistics tag.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingManager.PurchaseItemType;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.SubscriptionCommand.SubscriptionSection;
import com.melvarex.controllers.EditorSubscriptionManager.EditorSubscriptionManagerCallback;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.StoreSubscription.Periodicity;
import com.melvarex.utils.AbstractBillingManagerPurchaseCallback;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.views.SubscriptionView;
import com.melvarex.views.SubscriptionView.SubscriptionViewCallback;

public class SubscriptionScreenFragment extends ContentBaseFragment implements FCAdViewListener{

	/**
	 * Holds the stored editor login, password and connection flag, and the cached store prices
	 * read by this screen.
	 */
	private SecureDataHandler secureDataHandler;
	private GenericMagDataHolder genericMagDataHolder;
	private BillingManager billingManager;
	private SubscriptionView subscriptionView;
	/**
	 * Section named by the fragment tag; it only decides which section opens first when both kinds
	 * of subscription are on offer.
	 */
	private SubscriptionCommand.SubscriptionSection subscriptionSection;
	private SubscriptionBillingManagerPurchaseCallback subscriptionBillingManagerPurchaseCallback;
	private EditorSubscriptionManager editorSubscriptionManager;
	
	/**
	 * Receives the SubscriptionView's button clicks and reads fields set in onCreateView, so no
	 * click may arrive before that method has run.
	 */
	SubscriptionViewCallback subscriptionViewCallback = new SubscriptionViewCallback() {
		@Override
		public void onOneYearSubscribeButtonClicked() {
			// Starts a purchase for each listed subscription with a yearly periodicity and sends
			// one tag per purchase; with no yearly entry the click does nothing.
			for (StoreSubscription storeSubscription : genericMagDataHolder.subscriptionsList) {
				if (storeSubscription.periodicity == Periodicity.YEARLY) {
					billingManager.purchaseItem(storeSubscription.productId, PurchaseItemType.SUBSCRIPTION);
					StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE).withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
				}
			}
			
		}
		
		@Override
		public void onOneMonthSubscribeButtonClicked() {
			// Works like the yearly button but matches the monthly periodicity.
			for (StoreSubscription storeSubscription : genericMagDataHolder.subscriptionsList) {
				if (storeSubscription.periodicity == Periodicity.MONTHLY) {
					billingManager.purchaseItem(storeSubscription.productId, PurchaseItemType.SUBSCRIPTION);
					StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE).withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
				}
			}
		}
		
		@Override
		public void onConnectToEditorButtonClicked(final String login, final String password) {
			// A new manager is made on each click. The callback captures login and password so
			// that a success can show them in the logout form. The field keeps the manager, whose
			// answer callback the web service holds weakly, until the answer has come.
			editorSubscriptionManager = new EditorSubscriptionManager(getActivity());
			editorSubscriptionManager.setEditorSubscriptionManagerCallback(new EditorSubscriptionManagerCallback(){

				@Override
				public void connecetdToEditorSubscriptionWithMessage(
						String message) {
					
					// The logout form is filled from the captured credentials, not from
					// SecureDataHandler.
					subscriptionView.showLogoutFromEditorSubscription(login, password);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					subscriptionView.hideLoader();
					StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_SUCCESS).withXitiType(XitiType.navigation), StatisticType.FLURRY, StatisticType.XITI);
				}
				
				@Override
				public void failedToConnectWithMessage(String message) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					subscriptionView.hideLoader();
					StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_FAILURE).withXitiType(XitiType.navigation), StatisticType.FLURRY, StatisticType.XITI);
				}
			});
			// The loader is shown before the request starts, so that either answer callback can
			// hide it.
			subscriptionView.showLoader();
			editorSubscriptionManager.connectToEditor(login, password);
			
			StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN).withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
		}
		
		@Override
		public void onDisconnectFromEditorButtonClicked() {
			// Clears the stored connection, so fillEditorSubscriptionViewWithData shows the login
			// form the next time the screen is built.
			secureDataHandler.setDisconnectedFromEditorSubscription();
			subscriptionView.showLoginToEditorSubscription();
			StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION_EDITOR_DECONNEXION).withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
		}
		
		@Override
		public void createAnAccountButtonClicked() {
			// This button is only shown when the URL is not null; see
			// fillEditorSubscriptionViewWithData.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_SUBSCRIPTION_URL));
			startActivity(browserIntent);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The shared holder supplies the billing manager, the store subscription list and the menu
		// entries used below.
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		billingManager = genericMagDataHolder.getBillingManager();
		
		subscriptionBillingManagerPurchaseCallback = new SubscriptionBillingManagerPurchaseCallback();
		billingManager.setBillingManagerCallback(subscriptionBillingManagerPurchaseCallback);
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		
		subscriptionView = (SubscriptionView) inflater.inflate(R.layout.subscription_layout, container, false);
		subscriptionView.setSubscriptionViewCallback(subscriptionViewCallback);

		// The fragment tag must be the exact name of a SubscriptionSection constant, such as STORE
		// or EDITOR; any other tag makes valueOf throw IllegalArgumentException, and a null tag
		// throws NullPointerException.
		subscriptionSection = SubscriptionCommand.SubscriptionSection.valueOf(getTag());
		
		// Order matters: fillEditorSubscriptionViewWithData runs after the section choice and
		// picks the login or logout form again from the stored connection state.
		determineWhichSubscriptionViewToShow();
		fillStoreSubscriptionViewWithData();
		fillEditorSubscriptionViewWithData();
		
		// subscriptionEntry is used without a check, so the menu must contain an entry with the
		// open-subscription action.
		MenuEntry subscriptionEntry = genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_SUBSCRIPTION_ACTION);
		 subscriptionView.setViewTitle(subscriptionEntry.entryName);
		subscriptionView.setShareButtonCallback(shareButtonCallback);
		return subscriptionView;
	}
	
	/**
	 * Shows the logout form with the stored credentials when connected and the login form
	 * otherwise; the create-account button appears only when an account URL is configured.
	 */
	private void fillEditorSubscriptionViewWithData(){
		if (secureDataHandler.isConnectedToEditorSubscription()) {
			subscriptionView.showLogoutFromEditorSubscription(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
		} else {
			subscriptionView.showLoginToEditorSubscription();
		}
		
		if (AppParameters.EDITOR_SUBSCRIPTION_URL != null) {
			subscriptionView.showCreateAnAccountButton();
		}
	}
	
	/**
	 * Fills the monthly and yearly price labels from prices cached per product id; entries with
	 * any other periodicity are skipped, and when two entries share a periodicity the later one is
	 * set last.
	 */
	private void fillStoreSubscriptionViewWithData() {
		for (StoreSubscription storeSubscription : genericMagDataHolder.subscriptionsList) {
			if (storeSubscription.periodicity == Periodicity.MONTHLY) {
				subscriptionView.setOneMonthPrice(secureDataHandler.getPriceForProductId(storeSubscription.productId));
			} else if (storeSubscription.periodicity == Periodicity.YEARLY) {
				subscriptionView.setOneYearPrice(secureDataHandler.getPriceForProductId(storeSubscription.productId));
			}
		}
	}
	
	/**
	 * Three cases: the editor type with store products shows the section from the tag plus a
	 * switch button; store products alone show the store section; the editor type alone shows the
	 * editor section and picks a form from the connection state. With neither, nothing is chosen
	 * here.
	 */
	private void determineWhichSubscriptionViewToShow() {
			if (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR && genericMagDataHolder.subscriptionsList.isEmpty() == false ) {
				if (subscriptionSection == SubscriptionSection.STORE) {
					subscriptionView.showGooglePlaySubscriptionSection();
				} else if (subscriptionSection == SubscriptionSection.EDITOR ) {
					subscriptionView.showEditorSubscriptionSection();
				}
				subscriptionView.showSwitchingSectionsButton();
				
			} else if (genericMagDataHolder.subscriptionsList.isEmpty() == false) {
				subscriptionView.showGooglePlaySubscriptionSection();
			}  else if (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR) {
				subscriptionView.showEditorSubscriptionSection();
				if (secureDataHandler.isConnectedToEditorSubscription()) {
					subscriptionView.showLoginToEditorSubscription();
				} else {
					subscriptionView.showLogoutFromEditorSubscription(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
				}
			
			}
		}
	
	/**
	 * Registered with the billing manager in onCreateView; both overrides are empty, so a finished
	 * purchase or subscription period changes nothing on this screen.
	 */
	private class SubscriptionBillingManagerPurchaseCallback extends AbstractBillingManagerPurchaseCallback {

		@Override
		public void singleItemPurchaseSucceded() {
		}

		@Override
		public void subscribedForAPeriod(String beginPeriodDate,
				String endPeriodDate) {
		}
	}
	
	// FCAD
	
	@Override
	public void onFCAdClick(String action) {
		
		
		String httpPage = "http://";
		String page = "page=";
		String option = "option=";
		
		if (action.contains(httpPage+page)){		
			String subString = action.substring(httpPage.length());
			String [] tokens  = subString.split("&");
			String actionMenu = tokens[0].substring(page.length());
			String opt="";
			if (tokens.length>1) opt = tokens[1].substring(option.length());
			// The drawer is closed under a banner: waiting for it to close would show nothing.
			BannerManager.showMenuItemWithActionName(getActivity(), actionMenu,false,opt);
		} else {
			
		// Any exception from parsing the link or starting the intent, such as there being no
		// activity to handle it, ends in a toast instead of a crash.
		try {
		      Intent i = new Intent(Intent.ACTION_VIEW);        
		      i.setData(Uri.parse(action));
		      startActivity(i);
		      
		     } catch (Exception e) {
		      Toast.makeText(getActivity(), "Error: url format error" , Toast.LENGTH_LONG).show();
		     }
		}
		
	}

	@Override
	public void onFCAdEnd() {
		
	}
	
	@Override
	public void onFCADJSONReceived(boolean hasCampaign){
		
		// Only a campaign makes the banner visible. The change is posted to the UI thread, and
		// getActivity is null once the fragment is detached, so nothing is posted then.
		if (hasCampaign){
			Activity activity = getActivity();
			if(activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// subscriptionView is null until onCreateView has run.
					if(subscriptionView != null)
						subscriptionView.setBannerVisibilityToVisible();

				}
			});
			}
		}
	
	}

	@Override
	public void onFCAdReadyToDisplay() {
		// Called from FCAdFragment.OnUpdateEnd, after the loader is hidden, when this fragment is
		// the ad's listener.
		subscriptionView.displayBannerViewWithAnimation();
	}
}
