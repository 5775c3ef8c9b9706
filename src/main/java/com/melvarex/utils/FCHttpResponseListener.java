/*
 * Single-method callback for FCHttpClient. It runs on the caller's thread or on a new background
 * thread, depending on the async flag passed to sendRequest.
 */
package com.melvarex.utils;

import org.apache.http.HttpResponse;

/**
 * Receives the outcome of FCHttpClient.sendRequest. error is true only when no response could be
 * obtained (response is then null); any HTTP status, 404 included, arrives as a response.
 */
public interface FCHttpResponseListener {
	public void onResponseReceived(HttpResponse response, boolean error);
}
