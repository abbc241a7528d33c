/*
 * Collects client id, secret and server number through setters; the session service keeps the
 * first instance it receives and refuses later ones.
 */
package com.ralverio.companionutil;

/**
 * The client's identity for the account service, given once through
 * CompanionUtilManager.setInitialInfo.
 */
public class CompanionUtilInitialInfo {
	private String mClientId;
	private String mClientSecret;
	private int mServer;

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	public void setServer(int server) {
		mServer = server;
	}
}
