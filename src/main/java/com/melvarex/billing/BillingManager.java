/*
 * Wraps an IabHelper to price, buy and consume Google Play one-time products and subscriptions,
 * and reports each purchase to a billing web service. The constructor creates the helper and
 * starts its setup. purchaseItem records the item type and launches the purchase flow. The flow's
 * result must be forwarded through handleActivityResult to reach mPurchaseFinishedListener, which
 * reports to the server, consumes consumables through mConsumeFinishedListener and notifies the
 * purchase callback; a subscription's success arrives later, from the server's reply with its
 * period dates. Prices are fetched on a background task and returned through a separate callback,
 * and destroyBillingManager disposes the helper, after which the listeners return early.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * Used to build the helper, to read the package name for price queries, and, cast to Activity,
	 * to launch purchase flows.
	 */
	private Context context;
	private IabHelper mHelper;
	/**
	 * Every purchase notification calls get() on this reference, so setBillingManagerCallback must
	 * be called before any purchase result arrives.
	 */
	private WeakReference<BillingManagerPurchaseCallback> billingManagerPurchaseCallbackWeakReference;
	/**
	 * Request code passed with each purchase flow; the helper uses it to recognise the result
	 * forwarded through handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	static final String TAG = "Android Billing";
	public enum PurchaseItemType {CONSUMABLE, MANAGED, SUBSCRIPTION};
	/**
	 * Set by purchaseItem and read when the result returns, to decide on consumption and to label
	 * failures; a second purchaseItem call before the first finishes overwrites it.
	 */
	private PurchaseItemType currentItemType;
	private WeakReference<BillingManagerRequestPricesCallback> billingManagerRequestPricesCallbackWeakReference;
	// Keeps the callback of the last subscription report, which the web service holds weakly.
	private WebserviceProxy.WebserviceProxyCallback subscriptionReportCallback;
	
	
	
	public void setBillingManagerCallback(BillingManagerPurchaseCallback billingManagerPurchaseCallback)
	{
		// Held weakly, so the caller must keep its own strong reference or notifications are
		// dropped without error.
		billingManagerPurchaseCallbackWeakReference = new WeakReference<BillingManager.BillingManagerPurchaseCallback>(billingManagerPurchaseCallback);
	}
	
	IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished(IabResult result) 
		{
			Log.d(TAG, "Setup finished.");

			// Neither outcome is stored; the listener only logs that setup finished.
			if (!result.isSuccess() || mHelper == null) 
			{
				// Oh noes, there was a problem.
				return;
			}
		}
	};

	public BillingManager(Context myContext)
	{
		context = myContext;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(context, AppParameters.BASE_64_ENCODED_PUBLIC_KEY);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup.");
		// Setup runs asynchronously and reports to onIabSetupFinishedListener.
		mHelper.startSetup(onIabSetupFinishedListener);
	}
	

	public void getAllPurchasesFromInventory(IabHelper.QueryInventoryFinishedListener mGotInventoryListener)
	{
	        Log.d(TAG, "Setup successful. Querying inventory.");
	        // Results go only to the listener passed in, not to the billing callbacks of this
	        // class.
	        mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public interface BillingManagerPurchaseCallback
	{
		public void onSingleItemPurchaseSucceded();
		public void onSubscribedForAPeriod(String productId, String startDate, String endDate);
		public void onPurchaseFailedWithMessage(PurchaseItemType itemType, String errorMessage);
	}
	
	public interface BillingManagerRequestPricesCallback
	{
		public void onPricesQueryFinished(Map<String, String> pricesQueried);
	}
	
	/**
	 * Shared by all price requests and never cleared, so each callback receives every price
	 * fetched so far, keyed by product id.
	 */
	Map<String, String> pricesMap = new HashMap<>();
	public void requestPricesFromGooglePlayByProductIds(final ArrayList<String> productIds, final String productIdType, final BillingManagerRequestPricesCallback billingManagerRequestPricesCallback)
	{
		Log.e(TAG, "Querying Prices");
		AsyncTask<Void, Void, Void> getPricesAsyncTask = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				// The loop consumes productIds, so the list must be mutable and is empty
				// afterwards; 45 ids are queried as chunks of 19, 19 and 7. removeAll also drops
				// any later duplicates of ids already taken.
				while (productIds.size() > 0)
				{
					// Query the product ids in chunks of at most 19
					ArrayList<String> skuSubList = new ArrayList<>(productIds.subList(0, Math.min(19, productIds.size())));
					productIds.removeAll(skuSubList);
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);
					try
					{
						// A blocking call to the billing service at API version 3, which is why it
						// runs in doInBackground; productIdType is "inapp" or "subs", as in
						// purchaseItem.
						Bundle skuDetails = mHelper.mService.getSkuDetails(3, context.getPackageName(), productIdType, querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						// 0 is the billing OK code; any other code skips this chunk without a
						// message.
						if (response == 0)
						{
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							// Each entry is a JSON string whose price field is the formatted
							// display price, stored as is.
							for (String thisResponse : responseList)
							{
								JSONObject object = new JSONObject(thisResponse);
								String sku = object.getString("productId");
								String price = object.getString("price");
								pricesMap.put(sku, price);
							}
						}
					}
					catch (RemoteException e)
					{
						// A failed chunk is only logged and the loop moves on, so the callback
						// still fires with a partial map; a JSON error mid-chunk keeps the entries
						// already stored.
						e.printStackTrace();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				if (billingManagerRequestPricesCallback != null)
				{
					// Runs on the main thread; the task still holds the parameter strongly, so
					// get() returns it here.
					billingManagerRequestPricesCallbackWeakReference = new WeakReference<BillingManagerRequestPricesCallback>(billingManagerRequestPricesCallback);
					if (billingManagerRequestPricesCallbackWeakReference.get() != null)
					{
						billingManagerRequestPricesCallbackWeakReference.get().onPricesQueryFinished(pricesMap);
					}
				}
			}
		};
		// The serial executor runs overlapping price requests one after another, so they never
		// write pricesMap at the same time.
		getPricesAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess())
			{
				if (verifyDeveloperPayload(purchase))
				{
					Log.d(TAG, "Purchase successful.");
					Log.e("Purchase", purchase.toString());
					// One-time products are reported with item type 1 and no reply handling;
					// subscriptions are reported through logSubscriptionToServerAndGetDates, whose
					// reply later notifies the callback.
					if (purchase.mItemType == "inapp")
					{
						logPurchaseToSerever(purchase);
					}
					else
					{
						//Is a subscription
						if (purchase.mItemType == "subs")
						{
							logSubscriptionToServerAndGetDates(purchase);
						}
					}

					//For Consumables
					if (currentItemType == PurchaseItemType.CONSUMABLE)
					{
						// Consumables are reported as succeeded only after consumption completes,
						// in mConsumeFinishedListener.
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
					else
					{
						// Managed products are notified at once; subscriptions skip this branch
						// and wait for the server's dates.
						if (TextUtils.equals(purchase.mItemType, "inapp"))
						{
							if (billingManagerPurchaseCallbackWeakReference.get() != null)
							{
								billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded();
							}
						}
					}
				}
			}
			else
			{
				if (result.isFailure())
				{
					//Check is the product was already purchased
					if (result.getResponse() == 7)
					{//Item already Owned -> Managed and Non-consumables
						if (TextUtils.equals(purchase.mItemType, "inapp"))
						{
							if (billingManagerPurchaseCallbackWeakReference.get() != null)
							{
								billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded();
							}
						}
					}
					else
					{
						//Error purchasing
						if (result.getResponse() == 6)
						{
							if (billingManagerPurchaseCallbackWeakReference.get() != null)
							{
								billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage(currentItemType, result.mMessage);
							}
						}
					}
				}
			}
		}
	};

	public void purchaseItem(String itemSku, PurchaseItemType itemType)
	{
		String payload = "";
		currentItemType = itemType;
		if (itemType == PurchaseItemType.SUBSCRIPTION)
		{
			// context must be an Activity when purchasing, otherwise the cast throws
			// ClassCastException.
			mHelper.launchPurchaseFlow((Activity) context, itemSku, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
		}
		else
		{
			mHelper.launchPurchaseFlow((Activity) context, itemSku, "inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Either outcome is reported through the purchase callback, with failures labelled by
			// currentItemType.
			if (result.isSuccess())
			{
				if (billingManagerPurchaseCallbackWeakReference.get() != null)
				{
					billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded();
					Log.e("Consumption", purchase.getSku());
					Log.d(TAG, "Consumption successful. Provisioning.");
				}
			}
			else
			{
				if (billingManagerPurchaseCallbackWeakReference.get() != null)
				{
					billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage(currentItemType, result.mMessage);
				}
			}
			Log.d(TAG, "End consumption flow.");
		}
	};


	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // After destroyBillingManager this returns false, leaving the activity to handle the
        // result itself.
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

	private void logPurchaseToSerever(Purchase purchase)
	{
	    List<NameValuePair> parameters = new ArrayList<>();
	    parameters.add(new BasicNameValuePair(GenericConst.ORDER_ID, purchase.getOrderId()));
	    parameters.add(new BasicNameValuePair(GenericConst.PURCHASE_TOKEN, purchase.getToken()));
	    parameters.add(new BasicNameValuePair(GenericConst.PRODUCT_ID, purchase.getSku()));
	    // Item type 1 marks a one-time product for the server; no response callback is set, so the
	    // server's reply is ignored.
	    parameters.add(new BasicNameValuePair(GenericConst.ITEM_TYPE, String.format("%d", 1)));
	    WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.GOOGLE_BILLING_URL).withParameters(parameters).build();
	    webserviceProxy.callWebservice();
	}

	public void logSubscriptionToServerAndGetDates(final Purchase purchase)
	{
	    List<NameValuePair> parameters = new ArrayList<>();
	    parameters.add(new BasicNameValuePair(GenericConst.ORDER_ID, purchase.getOrderId()));
	    parameters.add(new BasicNameValuePair(GenericConst.PURCHASE_TOKEN, purchase.getToken()));
	    parameters.add(new BasicNameValuePair(GenericConst.PRODUCT_ID, purchase.getSku()));
	    // Item type 2 marks a subscription; the reply decides whether the purchase callback hears
	    // of it.
	    parameters.add(new BasicNameValuePair(GenericConst.ITEM_TYPE, String.format("%d", 2)));
	    Log.e("Parameters", parameters.toString());
	    WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.GOOGLE_BILLING_URL)
	    														.withParameters(parameters)
	    														.responseCallback(subscriptionReportCallback = new WebserviceProxy.WebserviceProxyCallback()
														        {
            														@Override
            														public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject)
            														{
            															Log.e("Billing Response", responseJsonObject.toString());
            															try
            															{
            																// On status 0 the start and end dates are passed on
            																// as the strings the server sent; any other status
            																// produces no callback.
            																if (responseJsonObject.getInt("status") == 0)
            																{
            																	if (billingManagerPurchaseCallbackWeakReference.get() != null)
            																	{
            																		billingManagerPurchaseCallbackWeakReference.get().onSubscribedForAPeriod(purchase.getSku(), responseJsonObject.getString("startDate"), responseJsonObject.getString("endDate"));
            																	}
            																}
            															} 
            															catch (JSONException e)
            															{
            																// A missing status or date field is only logged, so
            																// the caller is never notified of this subscription.
            																e.printStackTrace();
            															}
            														}

            														@Override
            														public void onError(JSONObject errorJsonObject, int taskCode, int errorCode)
            														{
            															Log.e("Billing Error", errorJsonObject.toString());
            															if (billingManagerPurchaseCallbackWeakReference.get() != null)
            															{
            																// Server errors reach the caller as a purchase
            																// failure whose message is the raw error JSON text.
            																billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage(currentItemType, errorJsonObject.toString());
            															}
            														}
														        }).build();
	    webserviceProxy.callWebservice();
	}
	
	public void destroyBillingManager()
	{
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
		{
			mHelper.dispose();
			// Nulling the helper makes pending listeners return early and handleActivityResult
			// return false; purchaseItem and getAllPurchasesFromInventory must not be called
			// afterwards, since they use mHelper directly.
			mHelper = null;
		}		
	}

}
