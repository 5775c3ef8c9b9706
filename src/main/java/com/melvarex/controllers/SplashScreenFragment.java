/*
 * Runs the startup sequence behind the splash screen. It locks the orientation and requests app
 * parameters and the menu, then the contents list once the menu is parsed. Billing steps follow in
 * order: an inventory query, a server check of any owned subscription, then price requests, after
 * which an interstitial ad may be chosen. All web responses share one callback and are told apart
 * by task code. Two flags act as a rendezvous, because the splash animation and remote loading can
 * finish in either order, and whichever finishes second switches to the main fragment, after an
 * optional file migration.
 */
package com.melvarex.controllers;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.JSONParsers.AppParametersJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingManager.BillingManagerPurchaseCallback;
import com.melvarex.billing.BillingManager.BillingManagerRequestPricesCallback;
import com.melvarex.billing.BillingManager.PurchaseItemType;
import com.melvarex.billing.IabHelper;
import com.melvarex.billing.IabResult;
import com.melvarex.billing.Inventory;
import com.melvarex.billing.Purchase;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AppParameters.SubscriptionType;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.StoreSubscription.Periodicity;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.ConnectionChecker.ConnectionCheckerCallback;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.V3MigrationManager;
import com.melvarex.utils.V3MigrationManager.V3MigrationCallback;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.SplashScreenView;
import com.melvarex.views.SplashScreenView.SplashScreenViewCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashScreenFragment extends ContentBaseFragment implements
		FCAdGetterListener {

	/**
	 * Set by the view callback when the animation ends; flipToContentView only leaves the splash
	 * once this is true.
	 */
	private boolean splashScreenAnimationHasFinished;
	/**
	 * Set as soon as flipToContentView is reached, so an animation that ends later can trigger the
	 * flip itself.
	 */
	private boolean allRemoteDataAreLoaded;
	/**
	 * Kept so a second failed request finds the dialog already showing and does not open another.
	 */
	private AlertDialog noInternetDialog;

	private GenericMagDataHolder genericMagDataHolder;
	private BillingManager billingManager;
	private SecureDataHandler secureDataHandler;
	private EditorSubscriptionManager editorSubscriptionManager;

	/**
	 * Filled by onJSONReceived just before the interstitial is built from it, so the fcAd path
	 * never reads the empty initial value.
	 */
	private String fcAdJSON = "";

	/**
	 * One callback serves all three requests, so these codes are how onJSONObjectReturned and
	 * onError tell the responses apart.
	 */
	private static final int APP_PARAMS_TASK_CODE = 1;
	private static final int MENU_TASK_CODE = 2;
	private static final int CONTENTS_LIST_TASK_CODE = 3;

	/*********************
	 * 
	 * Override methods
	 *********************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lockScreenRotation();

		SplashScreenView splashScreenView = (SplashScreenView) inflater
				.inflate(R.layout.splash_screen_layout, container, false);
		splashScreenView.setSplashScreenCallBack(splashScreenViewCallBack);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();

		launchWebservicesCalls();

		billingManager = genericMagDataHolder.getBillingManager();
		billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);

		return splashScreenView;
	}

	/**
	 * Portrait stays portrait, and landscape stays landscape only on tablets, phones being forced
	 * to portrait. Any other reported orientation forces portrait on phones and leaves tablets
	 * free to rotate.
	 */
	private void lockScreenRotation() {
		switch (getResources().getConfiguration().orientation) {
		default:
			if (!getResources().getBoolean(R.bool.isTablet)) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (getResources().getBoolean(R.bool.isTablet)) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
	}

	/***************************
	 * 
	 * Launch all webservices calls
	 ***************************/

	private void launchWebservicesCalls() {
		// Only the two independent requests start here; the contents list is requested from the
		// menu response, so a retry repeats the whole chain.
		getAppAPrametersJSON();
		getMenuJSON();
	}

	private void getAppAPrametersJSON() {
		List<NameValuePair> nameValuePairs = new ArrayList<>();

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				getActivity(), GenericConst.APP_PARAMS_URL)
				.withParameters(nameValuePairs)
				.responseCallback(webserviceProxyCallback)
				.responseIsToBeSavedLocally(true)
				.withTaskCode(APP_PARAMS_TASK_CODE).build();
		webserviceProxy.callWebservice();
	}

	private void getMenuJSON() {
		List<NameValuePair> nameValuePairs = new ArrayList<>();

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				getActivity(), GenericConst.MAIN_MENU_URL)
				.withParameters(nameValuePairs)
				.responseIsToBeSavedLocally(true)
				.responseCallback(webserviceProxyCallback)
				.withTaskCode(MENU_TASK_CODE).build();
		webserviceProxy.callWebservice();
	}

	private void checkInterstitial() {
		// SAS is used only when all three ids came with the app parameters. If any one is null,
		// the fcAd server is asked instead.
		if ((AppParameters.SAS_FORMAT_ID_ANDROID != null)
				&& (AppParameters.SAS_PAGE_ID_ANDROID != null)
				&& (AppParameters.SAS_SITE_ID_ANDROID != null)) {
			boolean useSAS = true;
			changeSplashScreenFragmentByInterstitialFragment(useSAS);
		} else {
			String id = AppParameters.FCAD_ID_INTERSTITIEL;
			// The fetched ad comes back through onJSONReceived, or onError on failure, both
			// implemented by this fragment.
			FCAdGetter fcadGetter = new FCAdGetter(id,
					GenericConst.FCAD_SERVER_URL, this);
			fcadGetter.execute();
		}
	}

	private void getContentsListJSON() {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// The kiosque id is sent as "0"; Locale.US keeps the digit ASCII whatever the device
		// locale.
		nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID, String
				.format(Locale.US, "%d", 0)));

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				genericMagDataHolder.getApplicationContext(),
				GenericConst.FETCH_CONTENTS_URL)
				.withParameters(nameValuePairs)
				.responseIsToBeSavedLocally(true)
				.responseCallback(webserviceProxyCallback)
				.withTaskCode(CONTENTS_LIST_TASK_CODE).build();
		webserviceProxy.callWebservice();
	}

	/*************************
	 * 
	 * Get prices of products
	 **************************/

	private void getPricesOfIssuesAndSubscriptions() {
		// We get the prices for subscriptions
		ArrayList<String> subscriptionsProductIds = new ArrayList<>();
		for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
			subscriptionsProductIds.add(subscription.productId);
		}

		// No callback for subscription prices: only the one-shot request below moves the flow on
		// to checkInterstitial.
		billingManager.requestPricesFromGooglePlayByProductIds(
				subscriptionsProductIds, "subs", null);

		// We get the prices for oneShot issues
		ArrayList<String> issuesProductIds = new ArrayList<>();
		// Every issue of every menu entry is collected without removing duplicates, e.g. entries
		// with 3 and 2 issues give 5 ids.
		for (MenuEntry menuEntry : genericMagDataHolder.menuEntries) {
			for (Issue issue : menuEntry.getIssuesArrayList()) {
				issuesProductIds.add(issue.productId);
			}
		}
		billingManager.requestPricesFromGooglePlayByProductIds(
				issuesProductIds, "inapp",
				billingManagerRequestPricesCallback);

	}

	/**************************
	 * 
	 * display AlertDialogs
	 **************************/

	public void showNoInternetDialog() {
		// Two failed requests share one dialog
		if (noInternetDialog != null && noInternetDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.internet_first_launch));
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry sends both first requests again; the contents list follows the menu.
						launchWebservicesCalls();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel ends the whole process, since the app cannot go on without these
						// first answers.
						System.exit(0);
					}
				});

		// Stored so the guard above can see it is showing.
		noInternetDialog = builder.show();
	}

	/************************************************
	 * 
	 * Change SplashScreenFragment by MainFragment
	 ************************************************/

	private void flipToContentView() {
		// Set even when the animation is still running, so splashAnimationFinished will call back
		// here once it ends.
		allRemoteDataAreLoaded = true;
		if (splashScreenAnimationHasFinished) {
			// Stored issue files are checked for migration only when there is no private kiosque.
			// When files are found, the switch waits for v3MigrationCallback.
			if (!AppParameters.HAS_PRIVATE_KIOSQUE) {
				V3MigrationManager v3MigrationManager = new V3MigrationManager();
				v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
				if (v3MigrationManager.areV3IssuesFilesStillInStorage()) {
					v3MigrationManager.moveV3IssuesToLocalStorage();
				} else {
					changeSplashScreenFragmentByMainFragment();
				}
			} else {
				changeSplashScreenFragmentByMainFragment();
			}
		}
	}

	private void changeSplashScreenFragmentByMainFragment() {
		String tag = GenericConst.MAIN_SCREEN_FRAGMENT_TAG;
		
		// Does nothing when the fragment is no longer attached, since there is no fragment manager
		// to use.
		if (getActivity() != null) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			Fragment mainScreenFragment = fragmentManager.findFragmentByTag(tag);

			// Several paths can reach this method. The tag lookup makes any call after the first a
			// no-op, so only one main fragment is added.
			if (mainScreenFragment == null) {
				mainScreenFragment = new MainFragment();

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction
						.setCustomAnimations(R.animator.fade_in,
								R.animator.fade_out);
				// commitAllowingStateLoss lets the commit go through even after the activity has
				// saved its state, instead of throwing.
				transaction.replace(R.id.main_frame, mainScreenFragment, tag)
						.commitAllowingStateLoss();

				// The splash is looked up by its own tag and removed in a separate transaction, in
				// case replace left it attached elsewhere.
				Fragment splashScreenFragment = fragmentManager
						.findFragmentByTag(this.getTag());
				if (splashScreenFragment != null)
					fragmentManager.beginTransaction()
							.remove(splashScreenFragment)
							.commitAllowingStateLoss();
			}
		}
	}

	private void changeSplashScreenFragmentByInterstitialFragment(
			boolean useSAS) {
		if (getActivity() != null) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();

			// SAS needs no fetched content, while the fcAd interstitial is initialised with the
			// JSON stored in fcAdJSON.
			if (useSAS) {
				InterstitialFragment interstitielFragment = new InterstitialFragment();
				interstitielFragment.useSAS();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction
						.setCustomAnimations(R.animator.fade_in,
								R.animator.fade_out);
				transaction
						.replace(R.id.main_frame, interstitielFragment,
								GenericConst.INTERSTITIEL_FRAGMENT_TAG)
						.commitAllowingStateLoss();

			} else {
				String id = AppParameters.FCAD_ID_INTERSTITIEL;
				InterstitialFragment interstitielFragment = new InterstitialFragment();
				interstitielFragment.initFragment(id, fcAdJSON);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction
						.setCustomAnimations(R.animator.fade_in,
								R.animator.fade_out);
				transaction
						.replace(R.id.main_frame, interstitielFragment,
								GenericConst.INTERSTITIEL_FRAGMENT_TAG)
						.commitAllowingStateLoss();
			}

			// Once the interstitial is shown, the splash is removed and flipToContentView is not
			// called on this path.
			Fragment splashscreen_fragment = fragmentManager
					.findFragmentByTag(this.getTag());
			if (splashscreen_fragment != null)
				fragmentManager.beginTransaction()
						.remove(splashscreen_fragment).commitAllowingStateLoss();
		}
	}

	/******************** 
	 * 
	 * Callback implemented methods
	 *********************/

	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {

			// App parameters and menu arrive independently; only the menu answer chains a further
			// request.
			if (taskCode == APP_PARAMS_TASK_CODE) {
				AppParametersJSONParser.parseJson(responseJsonObject);
				StatisticManager.startSession(genericMagDataHolder.getApplicationContext(),
						StatisticType.FLURRY, StatisticType.XITI,
						StatisticType.OJD);
				StatisticManager.sendTag(new TagBuilder(StatisticConstants.APPLICATION_LAUCHING)
				.withXitiType(XitiType.navigation), StatisticType.FLURRY, StatisticType.XITI);
				// An editor login is attempted only when the parameters say the subscription type
				// is EDITOR and credentials were saved.
				if (AppParameters.SUBSCRIPTION_TYPE == SubscriptionType.EDITOR) {
					if (secureDataHandler.isConnectedToEditorSubscription()) {
						// The field keeps the manager, whose answer callback the web service holds
						// weakly, until the answer has come.
						editorSubscriptionManager = new EditorSubscriptionManager(
								getActivity());
						editorSubscriptionManager.connectToEditor(
								secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
					}
				}

			} else if (taskCode == CONTENTS_LIST_TASK_CODE) {
				FetchContentJSONParser.parseJson(responseJsonObject);

				// Billing is queried only when the device is connected. Offline, the price and ad
				// steps are skipped and the flip happens at once.
				ConnectionChecker connectionChecker = new ConnectionChecker(
						genericMagDataHolder.getApplicationContext());
				connectionChecker
						.setConnectionCheckerCallback(new ConnectionCheckerCallback() {

							@Override
							public void deviceIsDisconnected() {
								flipToContentView();
							}

							@Override
							public void deviceIsConnected() {
								try {
									billingManager
											.getAllPurchasesFromInventory(queryInventoryFinishedListener);
								} catch (IllegalStateException e) {
									e.printStackTrace();
									flipToContentView();
								}
							}
						});
				connectionChecker.execute();

			} else if (taskCode == MENU_TASK_CODE) {
				MenuJSONParser.parseJson(responseJsonObject);
				// The contents list is requested only now because its parsing and the later price
				// step rely on the parsed menu entries.
				getContentsListJSON();
			}
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode,
				int errorCode) {
			// Each of the first requests needs an answer before the flow goes on, so any of them
			// failing shows the dialog, whose Retry sends them all again.
			if (taskCode == APP_PARAMS_TASK_CODE || taskCode == MENU_TASK_CODE || taskCode == CONTENTS_LIST_TASK_CODE) {
				showNoInternetDialog();
			}
		}
	};

	SplashScreenViewCallBack splashScreenViewCallBack = new SplashScreenViewCallBack() {

		@Override
		public void splashAnimationFinished() {
			// Data may already be loaded, in which case this is the second event of the rendezvous
			// and performs the flip.
			splashScreenAnimationHasFinished = true;
			if (allRemoteDataAreLoaded) {
				flipToContentView();
			}
		}
	};

	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// A failed inventory query still goes on to prices, so the chain always reaches
			// checkInterstitial.
			if (result.isFailure()) {
				getPricesOfIssuesAndSubscriptions();
			} else {
				Purchase ownedSubscription = getOwnedSubscription(inventory);

				// Store the owned product ids
				secureDataHandler.setAllOwnedProductIds(inventory
						.getAllOwnedSkus());
				if (ownedSubscription != null) {
					// Contact the web server
					billingManager
							.logSubscriptionToServerAndGetDates(ownedSubscription);
				} else {
					getPricesOfIssuesAndSubscriptions();
				}
			}
		}

		// Returns the first owned purchase matching a known store subscription
		private Purchase getOwnedSubscription(Inventory inventory) {
			// Only purchases of type "subs" count, and the first one in inventory order whose sku
			// matches a known subscription wins.
			for (Purchase purchase : inventory.getAllPurchases()) {
				if (TextUtils.equals(purchase.getItemType(), "subs")) {
					for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
						if (TextUtils.equals(purchase.getSku(),
								subscription.productId)) {
							return purchase;
						}
					}
				}
			}
			return null;
		}
	};

	BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManagerPurchaseCallback() {

		@Override
		public void onSingleItemPurchaseSucceded() {

		}

		@Override
		public void onSubscribedForAPeriod(String productId, String startDate,
				String endDate) {
			// The loop has no break, so every subscription entry with this product id gets the
			// dates. A periodicity other than monthly or yearly is updated in memory only.
			for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
				if (TextUtils.equals(subscription.productId, productId)) {
					// We found the right subscription
					subscription.startDate = startDate;
					subscription.endDate = endDate;
					if (subscription.periodicity == Periodicity.MONTHLY) {
						secureDataHandler
								.setMonthlySubscription(subscription);
					} else if (subscription.periodicity == Periodicity.YEARLY) {
						secureDataHandler.setYearlySubscription(subscription);
					}
				}
			}

			// Now that subscriptions are treated and check with the web server,
			// we go to get prices in GooglePlay for all the products. 
			getPricesOfIssuesAndSubscriptions();
		}

		@Override
		public void onPurchaseFailedWithMessage(PurchaseItemType purchaseItemType,
				String message) {
			// A failed server check still moves on to prices, so startup is not blocked by it.
			getPricesOfIssuesAndSubscriptions();
		}

	};

	BillingManagerRequestPricesCallback billingManagerRequestPricesCallback = new BillingManagerRequestPricesCallback() {

		@Override
		public void onPricesQueryFinished(Map<String, String> pricesMap) {
			// Prices are stored before the ad check, so they are in place for whichever screen
			// comes next.
			secureDataHandler.addPricesToMap(pricesMap);
			checkInterstitial();
		}
	};
	
	V3MigrationCallback v3MigrationCallback = new V3MigrationCallback() {
		
		@Override
		public void onMigratingFilesFinished() {
			// Reached only after flipToContentView found files to move and both rendezvous flags
			// were set.
			changeSplashScreenFragmentByMainFragment();			
		}
	};

	@Override
	public void onJSONReceived(String mAdJSON) {
		// A null, empty or "404 Document Not Found" response means no ad, so the splash goes
		// straight to content.
		if (mAdJSON == null || mAdJSON.isEmpty()
				|| mAdJSON.equals("404 Document Not Found")) {
			flipToContentView();
		} else {
			fcAdJSON = mAdJSON;
			boolean useSAS = false;
			changeSplashScreenFragmentByInterstitialFragment(useSAS);
		}
	}

	@Override
	public void onError() {
		// An ad fetch failure is treated like no ad and does not block startup.
		flipToContentView();
	}

}
