/*
 * Stand-in for Google Play's in-app billing: the outcome of a billing call. Google Play's billing
 * service is not rebuilt here.
 */
package com.ixvoto.twistedflowerslwplite.billing;

public class IabResult {

	public static final int OK = 0;
	public static final int USER_CANCELED = 1;

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
