/*
 * Checks, under Robolectric with the app's real string resources, how
 * CompanionUtilLogUtilErrorString turns result codes into the messages shown to the user.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionUtilLogUtilErrorStringTest {

	@Test
	public void messagesForLoginAndBootResults() {
		Context context = RuntimeEnvironment.getApplication();
		// Code 0 gives no message at all.
		assertEquals("", CompanionUtilLogUtilErrorString.getStringForLogin(context, 0));
		// A code with no message of its own falls back to the generic text plus the code in
		// upper-case hex: 255 gives C-FF, and -1 gives C-FFFFFFFF, its 32-bit two's-complement
		// form.
		assertEquals("An error occurred.\n(C-FF)", CompanionUtilLogUtilErrorString.getStringForLogin(context, 255));
		assertEquals("An error occurred.\n(C-FFFFFFFF)", CompanionUtilLogUtilErrorString.getStringForGameBoot(context, -1));
		assertEquals("No more devices can be registered. Up to 16 devices can be registered.",
				CompanionUtilLogUtilErrorString.getStringForLogin(context, 26));
		// The same code 14 gives a different message for game boot than for login, so the message
		// depends on which method is asked.
		assertEquals("Could not start the application.", CompanionUtilLogUtilErrorString.getStringForGameBoot(context, 14));
		assertEquals("Could not log in to the console.", CompanionUtilLogUtilErrorString.getStringForLogin(context, 14));
	}
}
