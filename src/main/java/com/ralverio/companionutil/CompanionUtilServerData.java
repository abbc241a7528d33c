/*
 * Carries one console through discovery, the console list and a connect result. The session
 * service fills identity and state from discovery answers, CompanionUtilManager marks the
 * connectable title, and the object travels between activities as a Serializable extra.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * One console found on the network, and the outcome of a connect that returns it as the
 * "ServerData" extra. Error -1 (Activity.RESULT_OK) is success.
 */
public class CompanionUtilServerData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mGuid;
	private String mIpAddress;
	private int mPort;
	/**
	 * 1 running, 2 rest mode.
	 */
	private int mStatus;
	private String mRunningAppTitleId;
	private String mRunningAppName;
	/**
	 * The manager sets this when discovery ends; it is null before that.
	 */
	private String mConnectableGameNpTitleId;
	/**
	 * Stays 0 until a result sets it.
	 */
	private int mError;
	private int mDetailError;

	public CompanionUtilServerData(String name, String guid, String ipAddress, int port) {
		mName = name;
		mGuid = guid;
		mIpAddress = ipAddress;
		mPort = port;
	}

	public String getName() {
		return mName;
	}

	public String getGuid() {
		return mGuid;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public int getPort() {
		return mPort;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getRunningAppTitleId() {
		return mRunningAppTitleId;
	}

	public void setRunningAppTitleId(String titleId) {
		mRunningAppTitleId = titleId;
	}

	public String getRunningAppName() {
		return mRunningAppName;
	}

	public void setRunningAppName(String name) {
		mRunningAppName = name;
	}

	public String getConnectableGameNpTitleId() {
		return mConnectableGameNpTitleId;
	}

	/**
	 * The requested title id that the console runs, or null when it runs none of them.
	 */
	public void setConnectableGameNpTitleId(String titleId) {
		mConnectableGameNpTitleId = titleId;
	}

	/**
	 * True only after setConnectableGameNpTitleId stored a title id.
	 */
	public boolean isConnectableGame() {
		return mConnectableGameNpTitleId != null;
	}

	public int getError() {
		return mError;
	}

	public void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	@Override
	public String toString() {
		// Meant for logs; it prints the app name, not the running title id.
		return "name[" + mName + "],guid[" + mGuid + "],address[" + mIpAddress + ":" + mPort
				+ "],status[" + mStatus + "],runningApp[" + mRunningAppName + "],connectable["
				+ mConnectableGameNpTitleId + "],error[" + mError + "],detail[" + mDetailError + "]";
	}
}
