/*
 * Keeps one shared holder for the signed-in account; setAccount writes the online ID and the token
 * together under the instance lock, so a reader never sees the ID of one account with the token of
 * another.
 */
package com.ralverio.companionutil;

/**
 * The signed-in account: its online ID and access token.
 */
public class CompanionUtilStoreToken {
	private static final CompanionUtilStoreToken sInstance = new CompanionUtilStoreToken();

	private String mOnlineId;
	private String mAccessToken;

	public static CompanionUtilStoreToken getInstance() {
		return sInstance;
	}

	public synchronized boolean hasAccessToken() {
		// Only the token decides whether an account is signed in; the online ID is not checked.
		return mAccessToken != null;
	}

	public synchronized String getOnlineId() {
		return mOnlineId;
	}

	/**
	 * Keeps the account that signed in; null for both signs it out.
	 */
	public synchronized void setAccount(String onlineId, String accessToken) {
		mOnlineId = onlineId;
		mAccessToken = accessToken;
	}
}
