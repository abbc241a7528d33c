package com.ralverio.host;

import static org.junit.Assert.assertTrue;

import com.ralverio.companionutil.CompanionUtilStoreToken;
import com.ralverio.console.ConsoleStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test's jobs through AndroidHost, as the start does, against console stand-ins on this
 * machine; keeps what is printed (the engine's messages, the consoles' lines) for the assertions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
	protected AndroidHost host;
	private final List<ConsoleStandIn> mConsoles = new ArrayList<ConsoleStandIn>();
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private PrintStream mOut;

	@Before
	public void setUpHost() {
		// Clears the account that an earlier test's sign-in stored with setAccount, so each test
		// starts signed out.
		CompanionUtilStoreToken.getInstance().setAccount(null, null);
		mOut = System.out;
		// Every byte goes both to the buffer and to the saved stream, so output stays visible
		// while the tests can read it. The stream flushes on every line.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Console threads and the test thread print at the same time. printed() takes the
				// same lock, so it never reads the buffer in the middle of a write.
				synchronized (mPrinted) {
					mPrinted.write(b);
				}
				mOut.write(b);
			}
		}, true));
		host = new AndroidHost();
	}

	@After
	public void tearDownHost() {
		host.shutdown();
		// Stops every console that console() started, including when the test failed, because
		// @After always runs.
		for (ConsoleStandIn console : mConsoles) {
			console.stop();
		}
		System.setOut(mOut);
	}

	/**
	 * start binds the console's sockets and throws IOException if they cannot be bound. The
	 * console is remembered so tearDownHost can stop it.
	 */
	protected ConsoleStandIn console(String... args) throws IOException {
		ConsoleStandIn console = new ConsoleStandIn(args);
		console.start();
		mConsoles.add(console);
		return console;
	}

	protected String printed() {
		synchronized (mPrinted) {
			// toString decodes with the platform's default charset, the same one the tee's
			// PrintStream encoded with, so non-ASCII text such as CompanionAppTest's reads back
			// unchanged.
			return mPrinted.toString();
		}
	}

	/** Waits until the line has been printed, by the app or a console. */
	protected void assertPrinted(final String line) {
		// printed() holds everything written since setUp, so a line printed before this call also
		// passes. 10000 is the limit given to waitUntil.
		assertTrue("not printed: " + line, host.waitUntil(() -> printed().contains(line), 10000));
	}

	protected void assertScreen(String text) {
		assertTrue("not on the screen: " + text + "\n" + host.screen(), host.waitFor(text, 10000));
	}

	/** Signs in on the sign-in stand-in. */
	protected void signIn(String onlineId) {
		assertScreen("CompanionUtilSigninActivity");
		host.type("com_ralverio_companionutil_id_signin_online_id", onlineId);
		host.tap("com_ralverio_companionutil_id_signin_button");
	}
}
