// Stand-in for the store's in-app billing helper. No store is reachable here, so it answers as
// the store would for a user who has paid for nothing:
//  - setup succeeds at once, and mService answers sku-detail queries OK with the details of the
//    queried products that a test listed with listProductForTest (none by default, so no prices);
//  - the inventory holds only the purchases a test put on record with recordPurchaseForTest;
//  - a purchase flow ends with the store's "user cancelled" answer, unless the sku is on record,
//    in which case it succeeds with that purchase;
//  - consuming a purchase removes its record.
// There is no store screen to start, so the purchase flow's answer is posted to the main thread
// as a call to handleActivityResult with the pending request code.
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	// Store response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	// The helper's own codes
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_USER_CANCELLED = -1005;

	// Keys of the store's answers
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The store's billing service, as far as the app calls it. */
	public interface BillingService {
		Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
				throws RemoteException;
	}

	/** The store as seen here: the details of the queried products of that type it lists. */
	private static final BillingService STORE_SERVICE = new BillingService() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				String[] product = listedProduct(sku);
				if (product == null || !product[0].equals(type)) continue;
				try {
					// Only productId, type and price are filled in, while the real store's entries
					// also carry title, description and price details.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", product[1]).toString());
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
			Bundle answer = new Bundle();
			answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			answer.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, details);
			return answer;
		}
	};

	/** Products the store lists, by sku: item type and price. Only listProductForTest adds to it. */
	private static final Map<String, String[]> sListedProducts = new LinkedHashMap<>();

	/** Purchases on record, by sku. Only recordPurchaseForTest adds to it. */
	private static final Map<String, Purchase> sRecordedPurchases = new LinkedHashMap<>();

	/** Set by startSetup, cleared by dispose; the app calls it directly. */
	BillingService mService;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mSetupDone;
	private boolean mDisposed;
	private String mAsyncOperation; // null when no async operation runs

	// The pending purchase flow
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** No signatures are checked (the answers come from this process), so the key is not kept. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		// The listener is called before startSetup returns, unlike the real helper, which answers
		// only once the store's service is bound.
		mService = STORE_SERVICE;
		mSetupDone = true;
		logDebug("Billing service connected.");
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	/** Delivers the owned purchases (both item types) once, on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final Inventory inventory = new Inventory(recordedPurchases());
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (!mDisposed && listener != null) {
					listener.onQueryInventoryFinished(
							new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		logDebug("Launching purchase flow for " + itemType + " sku " + sku);
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;

		// What the store screen would answer
		final Intent data = new Intent();
		final int resultCode;
		Purchase owned = recordedPurchase(sku);
		if (owned == null) {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			resultCode = Activity.RESULT_CANCELED;
		} else {
			// A sku on record succeeds here, unlike the real store, which answers that the item is
			// already owned (response 7).
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			data.putExtra(RESPONSE_INAPP_PURCHASE_DATA,
					purchaseJson(owned.getOrderId(), sku, owned.getToken(), extraData));
			resultCode = Activity.RESULT_OK;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	/** Returns true only for the pending purchase flow's request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns false while no flow is pending, unlike the real helper, which checks
		// only the request code and, when set up, also handles a flow that has no listener.
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String itemType = mPurchasingItemType;
		mPurchaseListener = null;
		mPurchasingItemType = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked before data, and no signature is read or verified, unlike the
		// real helper, which fails first on missing data or a missing signature.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase result (result code " + resultCode + ").");
		} else {
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (json == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in purchase result.");
			} else {
				try {
					purchase = new Purchase(itemType, json);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase flow finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Removes the purchase's record; the answer comes on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		// Any item type is consumed, unlike the real helper, which refuses subscriptions and
		// purchases with an empty token.
		final IabResult result = removeRecordedPurchase(purchase)
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
			}
		});
	}

	// ---- purchases on record (tests only) ----

	/**
	 * For tests only: puts a purchase on record, as if the store reported it owned. The inventory
	 * then reports it (with this item type), and a purchase flow for this sku succeeds with it.
	 */
	public static synchronized void recordPurchaseForTest(String itemType, String sku, String orderId, String token) {
		try {
			sRecordedPurchases.put(sku, new Purchase(itemType.intern(), purchaseJson(orderId, sku, token, "")));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests only: lists a product ("inapp" or "subs") with its price; it owns nothing. */
	public static synchronized void listProductForTest(String itemType, String sku, String price) {
		sListedProducts.put(sku, new String[] { itemType, price });
	}

	/** For tests only: removes every purchase on record and every listed product. */
	public static synchronized void clearRecordedPurchasesForTest() {
		sRecordedPurchases.clear();
		sListedProducts.clear();
	}

	private static synchronized String[] listedProduct(String sku) {
		return sListedProducts.get(sku);
	}

	private static synchronized List<Purchase> recordedPurchases() {
		return new ArrayList<>(sRecordedPurchases.values());
	}

	private static synchronized Purchase recordedPurchase(String sku) {
		return sRecordedPurchases.get(sku);
	}

	private static synchronized boolean removeRecordedPurchase(Purchase purchase) {
		Purchase recorded = sRecordedPurchases.get(purchase.getSku());
		if (recorded == null || !recorded.getToken().equals(purchase.getToken())) return false;
		sRecordedPurchases.remove(purchase.getSku());
		return true;
	}

	private static String purchaseJson(String orderId, String sku, String token, String developerPayload) {
		try {
			return new JSONObject()
					.put("orderId", orderId)
					.put("productId", sku)
					.put("purchaseToken", token)
					.put("developerPayload", developerPayload)
					.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// ---- state checks ----

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
