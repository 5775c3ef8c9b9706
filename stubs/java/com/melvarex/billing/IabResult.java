// Stand-in for the store's in-app billing helper: the outcome of one billing operation, a store
// response code (0 = OK) or one of the helper's own negative codes, with a message.
package com.melvarex.billing;

public class IabResult {

	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The message is kept as given, whereas the real class adds the response's description to
		// it.
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
