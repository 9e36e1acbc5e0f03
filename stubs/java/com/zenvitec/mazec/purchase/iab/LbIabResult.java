/*
 * Stand-in for the billing service (part of the in-app billing helper set, see LbIabHelper):
 * the result of a billing operation. Codes: 0 OK, 3 billing unavailable, 6 error, 7 already
 * owned, 8 not owned, -1005 canceled by the user.
 */
package com.zenvitec.mazec.purchase.iab;

public class LbIabResult {
	int mResponse;
	String mMessage;

	public LbIabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == LbIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
