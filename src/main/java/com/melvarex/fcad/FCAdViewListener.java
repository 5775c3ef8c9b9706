/*
 * Callbacks that FCAdView sends to its host: click URL, ad end, readiness and JSON acceptance.
 */
package com.melvarex.fcad;

public interface FCAdViewListener {

	void onFCAdClick(String url);
    void onFCAdEnd();
    void onFCAdReadyToDisplay();
    void onFCADJSONReceived(boolean ret);
}
