/*
 * Holds a login outcome from the session's receiver, or 2051 when the connection itself could not
 * be made; the service always passes detail 0.
 */
package com.ralverio.companionutil;

/**
 * The console's answer to a login (callback 0): 0 logged in, 20 PIN needed, 22 passcode needed,
 * 24 wrong passcode, another value a failure.
 */
public class CompanionUtilPacketLoginResult {
	private final int mResult;
	private final int mDetail;

	public CompanionUtilPacketLoginResult(int result, int detail) {
		mResult = result;
		mDetail = detail;
	}

	public int getResult() {
		return mResult;
	}
}
