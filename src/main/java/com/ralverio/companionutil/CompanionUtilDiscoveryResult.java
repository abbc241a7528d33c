/*
 * Holds a discovery outcome that never changes after construction, and only this package builds
 * one. It is either error 3, reason 1 and an empty list when there is no network, or RESULT_OK,
 * reason 0 and the consoles found.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * What CompanionUtilManager.startDiscovery found, sent to the caller's handler as message 513.
 * Error -1 is success; reason 1 means there is no Wi-Fi.
 */
public class CompanionUtilDiscoveryResult {
	private final int mError;
	private final int mReason;
	private final ArrayList<CompanionUtilServerData> mServerDataList;

	CompanionUtilDiscoveryResult(int error, int reason, ArrayList<CompanionUtilServerData> serverDataList) {
		mError = error;
		mReason = reason;
		mServerDataList = serverDataList;
	}

	public int getError() {
		return mError;
	}

	public int getReason() {
		return mReason;
	}

	public ArrayList<CompanionUtilServerData> getServerDataList() {
		return mServerDataList;
	}
}
