/*
 * Callback contract through which an ad download reports either the received body text or a
 * failure, with no other outcome.
 */
package com.melvarex.fcad;

/**
 * Result of an FCAdGetter download: the response body, or onError when no response could be read.
 * Called from the getter's background work, not on the UI thread.
 */
public interface FCAdGetterListener {

    void onJSONReceived(String json);

    void onError();
}
