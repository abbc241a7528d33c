/*
 * Keeps one process-wide holder for the PIN and passcode strings, reached through getInstance;
 * every accessor is synchronized on that instance, so a value set on one thread is seen by
 * another.
 */
package com.ralverio.companionutil;

/**
 * The PIN or passcode that the next login to the console sends.
 */
public class CompanionUtilStoreAccount {
	private static final CompanionUtilStoreAccount sInstance = new CompanionUtilStoreAccount();

	/**
	 * Starts as empty rather than null, so readers get a String before anything is set.
	 */
	private String mPinCode = "";
	private String mPassCode = "";

	public static CompanionUtilStoreAccount getInstance() {
		return sInstance;
	}

	public synchronized String getPinCode() {
		return mPinCode;
	}

	public synchronized void setPinCode(String pinCode) {
		mPinCode = pinCode;
	}

	public synchronized String getPassCode() {
		return mPassCode;
	}

	public synchronized void setPassCode(String passCode) {
		mPassCode = passCode;
	}
}
