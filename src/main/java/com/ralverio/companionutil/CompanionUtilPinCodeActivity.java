/*
 * Overrides only where the entered code is stored: as the PIN, with the passcode emptied so the
 * next login text carries the PIN alone.
 */
package com.ralverio.companionutil;

/**
 * The screen where the user enters the PIN that the console shows, to pair this phone with it: the
 * passcode screen, with the code kept as the PIN.
 */
public class CompanionUtilPinCodeActivity extends CompanionUtilPassCodeActivity {

	@Override
	protected void storeCode(CompanionUtilStoreAccount store, String code) {
		store.setPinCode(code);
		store.setPassCode("");
	}
}
