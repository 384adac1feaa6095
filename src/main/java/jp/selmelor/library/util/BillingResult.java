/*
 * Pairs a billing response code with a readable message: a blank message becomes BillingClient's
 * description of the code, otherwise that description is appended in parentheses.
 */
package jp.selmelor.library.util;

public final class BillingResult {
	public int code;
	String message;
 
	public BillingResult(int code, String message) {
		this.code = code;
		if (message == null || message.trim().length() == 0) {
			this.message = BillingClient.describeResponse(code);
		} else {
			this.message = message + " (response: " + BillingClient.describeResponse(code) + ")";
		}
	}

	public final boolean isSuccess() {
		// Only code 0 counts as success.
		return code == 0;
	}

	public final boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public final String toString() {
		return "IabResult: " + message;
	}
}
