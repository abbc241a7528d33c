/*
 * Wraps one boot result code, kept in a protected field so CompanionUtilPacketBootResult2 can fill
 * it in after parsing.
 */
package com.ralverio.companionutil;

/**
 * The console's answer to a boot request: 0 and 10 started, 31 another application is in the
 * way, another value a failure.
 */
public class CompanionUtilPacketBootResult {
	protected int mResult;

	public CompanionUtilPacketBootResult(int result) {
		mResult = result;
	}

	public int getResult() {
		return mResult;
	}
}
