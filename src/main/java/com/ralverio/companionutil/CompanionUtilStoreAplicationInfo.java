/*
 * Keeps one shared holder for the number and strings that describe this app and device; setters
 * fill it, and toLoginText reads everything back as a single text. All access is synchronized on
 * the one instance, so toLoginText sees a consistent set even while setters run on another thread.
 */
package com.ralverio.companionutil;

/**
 * What the login tells the console about this application and device.
 */
public class CompanionUtilStoreAplicationInfo {
	private static final CompanionUtilStoreAplicationInfo sInstance = new CompanionUtilStoreAplicationInfo();

	private int mInfo;
	private String mName;
	private String mOsVersion;
	private String mModelName;
	private String mPackageName;
	private String mAppVersion;

	public static CompanionUtilStoreAplicationInfo getInstance() {
		return sInstance;
	}

	public synchronized int getInfo() {
		return mInfo;
	}

	public synchronized void setInfo(int info) {
		mInfo = info;
	}

	public synchronized void setName(String name) {
		mName = name;
	}

	public synchronized void setOsVersion(String osVersion) {
		mOsVersion = osVersion;
	}

	public synchronized void setModelName(String modelName) {
		mModelName = modelName;
	}

	public synchronized void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public synchronized void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	/**
	 * The fields as the login sends them, one a line.
	 */
	synchronized String toLoginText() {
		// The order is fixed as info, name, app version, package, model, OS version, which is not
		// the order of the setters; a string never set prints as "null". For example, info 3 and
		// name "Phone" begin the text with "3\nPhone\n".
		return mInfo + "\n" + mName + "\n" + mAppVersion + "\n" + mPackageName + "\n" + mModelName + "\n" + mOsVersion;
	}
}
