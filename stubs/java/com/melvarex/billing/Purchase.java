// Stand-in for the store's in-app billing helper: one owned item, read from the store's
// purchase JSON (orderId, productId, purchaseToken, developerPayload).
package com.melvarex.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	/** The item type string given by whoever asked for this purchase ("inapp" or "subs"). */
	final String mItemType;
	final String mOriginalJson;
	final String mOrderId;
	final String mSku;
	final String mToken;
	final String mDeveloperPayload;

	Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// Only purchaseToken is read, unlike the real class, which also accepts the older token
		// field and reads packageName, purchaseTime and purchaseState.
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
