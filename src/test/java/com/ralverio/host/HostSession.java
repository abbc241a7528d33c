/*
 * Runs one app by hand under AndroidHost, reading commands from standard input. The host.app
 * property picks the app: "companion" launches CompanionActivity and builds
 * CompanionConnectedActivity and LoginActivity around it, and any other value, or none, launches
 * GameTopActivity. Each line's first word maps to an AndroidHost call or, for the companion, to an
 * engine-script call on the activity or login object. After every line the screen is printed
 * again. A failing command prints its error and the loop goes on. The session ends on quit or at
 * end of input, and host.shutdown runs either way.
 */
package com.ralverio.host;

import com.ralverio.sample.companionutil.basic.GameTopActivity;
import com.ralverio.untildawn.CompanionActivity;
import com.ralverio.untildawn.CompanionConnectedActivity;
import com.ralverio.untildawn.LoginActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An interactive run of one of the two apps (system property host.app: sample or companion) under
 * AndroidHost, reading commands from standard input. Started by Start; surefire's includes leave it
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostSession {
	private static final String HELP = "commands: tap ID | type ID-OR-- TEXT | pick ROW-OR-TEXT | back | menu ID | wait SECONDS"
			+ " | screenshot FILE.png | screen | quit";
	private static final String COMPANION_HELP = "engine scripts: login | debuglogin | cachedir | notify SECONDS TITLE TEXT"
			+ " | cancelnotify | language | gamestate | schema TEXT";

	@Test
	public void session() throws Exception {
		AndroidHost host = new AndroidHost();
		boolean companion = "companion".equals(System.getProperty("host.app"));
		// activity and login stay null in a sample run; every branch that uses them also tests
		// companion, so they are never reached then.
		CompanionActivity activity = null;
		LoginActivity login = null;
		if (companion) {
			activity = host.launch(CompanionActivity.class);
			// The engine's scripts create these with the running activity.
			new CompanionConnectedActivity(activity);
			login = new LoginActivity(activity);
		} else {
			host.launch(GameTopActivity.class);
		}
		System.out.println(HELP);
		if (companion) {
			System.out.println(COMPANION_HELP);
		}
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// Splitting into at most three words keeps the rest of the line whole in w[2], so
			// "type ID two words" passes "two words" to type. A blank line gives a single empty
			// w[0], which ends at the help text.
			String[] w = line.trim().split("\\s+", 3);
			try {
				if (w[0].equals("quit")) {
					break;
				} else if (w[0].equals("tap")) {
					// A missing word makes w[1] or w[2] throw ArrayIndexOutOfBoundsException,
					// which the catch below prints as an error.
					host.tap(w[1]);
				} else if (w[0].equals("type")) {
					host.type(w[1], w[2]);
				} else if (w[0].equals("pick")) {
					// The text after the four letters of "pick" is taken from the line itself,
					// because w would split a row text such as "Living Room" over w[1] and w[2].
					host.pick(line.trim().substring(4).trim());
				} else if (w[0].equals("back")) {
					host.back();
				} else if (w[0].equals("menu")) {
					host.menu(w[1]);
				} else if (w[0].equals("wait")) {
					// Seconds may be fractional, and the cast drops what is below a millisecond:
					// "wait 1.5" passes 1500 and "wait 0.0004" passes 0.
					host.advance((long) (Double.parseDouble(w[1]) * 1000));
				} else if (w[0].equals("screenshot")) {
					host.screenshot(w[1]);
					System.out.println("saved " + w[1]);
				} else if (companion && w[0].equals("login")) {
					login.showSENLogin();
				} else if (companion && w[0].equals("debuglogin")) {
					login.DebugWebView();
				} else if (companion && w[0].equals("cachedir")) {
					System.out.println(login.getActivityCacheDir());
				} else if (companion && w[0].equals("notify")) {
					// w[2] holds "TITLE TEXT". Its first word is the title and the rest is the
					// text, or empty when only a title is given. The text goes before the title in
					// the call, the order CompanionAppTest checks.
					String[] t = w[2].split("\\s+", 2);
					activity.scheduleNotification(Integer.parseInt(w[1]), t.length > 1 ? t[1] : "", t[0]);
				} else if (companion && w[0].equals("cancelnotify")) {
					activity.cancelAllNotifications();
				} else if (companion && w[0].equals("language")) {
					activity.requestLanguageAndRegion();
				} else if (companion && w[0].equals("gamestate")) {
					activity.requestGameState();
				} else if (companion && w[0].equals("schema")) {
					// The schema is everything after the command word, so spaces inside it are
					// kept.
					activity.sendDataSchema(line.trim().substring(w[0].length()).trim());
				} else if (!w[0].equals("screen")) {
					System.out.println(HELP);
				}
				// Only a command that did not throw reaches this call, and "screen" and unknown
				// words get it too.
				host.advance(500);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			System.out.print(host.screen());
			// Flushes the screen after every command, so a reader of standard output sees it
			// before the next line is read.
			System.out.flush();
		}
		host.shutdown();
		System.out.println("bye");
	}
}
