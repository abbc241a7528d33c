/*
 * Each test starts consoles through console(...) on loopback addresses, drives the sample's
 * Connect flow as a user through host, and checks both the screen and the error code the sample
 * logs when the connect ends. In these tests, error[-1] marks a connect that reached the game,
 * error[0] a user's cancel, back press or withdrawal, and error[3] a failure the user has
 * acknowledged.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralverio.console.ConsoleStandIn;
import com.ralverio.host.HostTestCase;
import com.ralverio.sample.companionutil.basic.GameTopActivity;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's screens and its session with the consoles, run from the sample's Connect button.
 */
public class CompanionUtilScreensTest extends HostTestCase {
	/**
	 * Set before every test; backKeyCancelsTheConnectingScreen checks that the flow returns to
	 * this same instance.
	 */
	private GameTopActivity top;

	@Before
	public void launch() {
		top = host.launch(GameTopActivity.class);
	}

	/** Connect, sign in and choose the console in the list. */
	private void choose(String console) {
		host.tap("button_connect");
		signIn("alice");
		// The "] " prefix matches the row text right after its view id, as AndroidHost.screen
		// prints it, so the console's row must be listed before it is picked.
		assertScreen("] " + console);
		host.pick(console);
	}

	/** What the sample logged of the connect result. */
	private String connectResult() {
		StringBuilder out = new StringBuilder();
		// Collects every connect result the sample logged, one per line, so a test can see a
		// repeated result as well as the last one.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameTopActivity")) {
			if (item.msg.startsWith("REQUEST_CONNECT_AND_START_GAME:")) {
				out.append(item.msg).append('\n');
			}
		}
		return out.toString();
	}

	private void assertConnectResult(String part) {
		// Allows up to 10 s, since the result comes only after the screens close and the session's
		// threads answer; on failure, the message names the part that never showed.
		assertTrue("no connect result with " + part, host.waitUntil(() -> connectResult().contains(part), 10000));
	}

	@Test
	public void withoutWifiTheNetworkErrorReturnsError3() {
		// The active network becomes mobile, so the library shows its Wi-Fi message without
		// looking for consoles.
		host.wifiOff();
		host.tap("button_connect");
		assertScreen("Connect to a Wi-Fi network and try again.");
		host.tap("com_ralverio_companionutil_id_alert_positive_button");
		// Dismissing that message ends the connect with error 3.
		assertConnectResult("error[3]");
	}

	@Test
	public void consoleListShowsBothConsolesAndDropsOneThatStops() throws IOException {
		console("127.0.0.2", "Living-Room", "--app", "CUSA00001_00=Other Game");
		// Bedroom is kept so the test can stop it later.
		ConsoleStandIn bedroom = console("127.0.0.3", "Bedroom", "--rest");
		host.tap("button_connect");
		signIn("alice");
		// Each row shows the console's running text: the rest-mode text for Bedroom and the
		// running app's name for Living-Room. The six-space indent comes from the way screen()
		// nests rows.
		assertScreen("] Bedroom\n      [com_ralverio_companionutil_id_column_running_text] In rest mode");
		assertScreen("] Living-Room\n      [com_ralverio_companionutil_id_column_running_text] Other Game");
		bedroom.stop();
		// Stopping the console removes its row from the list within 10 s; host.screen rebuilds the
		// text on every call.
		assertTrue(host.waitUntil(() -> !host.screen().contains("Bedroom"), 10000));
		host.tap("com_ralverio_companionutil_id_discovery_cancel_button");
		// Cancelling the list ends the connect with error 0.
		assertConnectResult("error[0]");
	}

	@Test
	public void consoleInRestModeWakesOnLogin() throws IOException {
		console("127.0.0.2", "Bedroom", "--rest");
		choose("Bedroom");
		// Logging in to a console in rest mode leaves it running, and the game connect then
		// succeeds.
		assertPrinted("[Bedroom] login result 0, running");
		assertConnectResult("error[-1]");
	}

	@Test
	public void consoleGoingToRestDuringLoginIsGivenTimeToWake() throws IOException {
		ConsoleStandIn console = console("127.0.0.2", "Living-Room");
		host.tap("button_connect");
		signIn("alice");
		assertScreen("] Living-Room");
		// While the test holds the console, its login answer waits behind the rest-mode update.
		synchronized (console) {
			host.pick("Living-Room");
			// The injected result carries the same console with status 2 and is delivered to the
			// top activity as if the session service had sent it, while the login answer is still
			// held back.
			CompanionUtilServerData resting = new CompanionUtilServerData("Living-Room", "console-127.0.0.2", "127.0.0.2", 9295);
			resting.setStatus(2);
			((ICompanionUtilSessionServiceCallback) host.top()).onResultReady(11, resting);
			// pump runs the handling of this update before the lock is released.
			host.pump();
		}
		// Once the lock is released, the login still succeeds and the game screen opens, so the
		// update did not end the connect.
		assertPrinted("[Living-Room] login result 0");
		assertScreen("== GamePlayActivity");
	}

	@Test
	public void passcodeWrongThenRight() throws IOException {
		console("127.0.0.2", "Living-Room", "--passcode", "1234");
		choose("Living-Room");
		assertScreen("== CompanionUtilPassCodeActivity");
		// The code goes out after the fourth character with no further tap; a wrong code shows the
		// retry text, and the same field takes the next try.
		host.type("com_ralverio_companionutil_id_passcord_edit_text1", "1111");
		assertScreen("The code is wrong. Enter it again.");
		host.type("com_ralverio_companionutil_id_passcord_edit_text1", "1234");
		assertPrinted("[Living-Room] login result 0");
		assertScreen("== GamePlayActivity");
	}

	@Test
	public void passcodeWithLettersIsNotSent() throws IOException {
		console("127.0.0.2", "Living-Room", "--passcode", "1234");
		choose("Living-Room");
		assertScreen("== CompanionUtilPassCodeActivity");
		host.type("com_ralverio_companionutil_id_passcord_edit_text1", "12a4");
		host.advance(1000);
		// A code that contains a letter is never sent: after a second has run, nothing printed
		// shows passcode[12a4].
		assertFalse(printed().contains("passcode[12a4]"));
		// Back leaves the passcode screen, and the connect ends with error 0.
		host.back();
		assertConnectResult("error[0]");
	}

	@Test
	public void pinPairsThePhone() throws IOException {
		console("127.0.0.2", "Living-Room", "--pin", "5678");
		choose("Living-Room");
		assertScreen("== CompanionUtilPinCodeActivity");
		host.type("com_ralverio_companionutil_id_passcord_edit_text1", "5678");
		assertPrinted("[Living-Room] login result 0");
		// The right PIN pairs the phone and logs in, and the connect reaches the game.
		assertConnectResult("error[-1]");
	}

	@Test
	public void wrongPinShowsTheLoginErrorAndReturnsError3() throws IOException {
		console("127.0.0.2", "Living-Room", "--pin", "5678");
		choose("Living-Room");
		assertScreen("== CompanionUtilPinCodeActivity");
		host.type("com_ralverio_companionutil_id_passcord_edit_text1", "1111");
		// A wrong PIN shows the same text that the error-string test expects for login code 14,
		// and dismissing it gives error 3.
		assertScreen("Could not log in to the console.");
		host.tap("com_ralverio_companionutil_id_alert_positive_button");
		assertConnectResult("error[3]");
	}

	@Test
	public void oneApplicationInTheWayIsClosedOnOk() throws IOException {
		console("127.0.0.2", "Living-Room", "--app", "CUSA00001_00=Other Game");
		choose("Living-Room");
		// With one application in the way, the singular confirmation names it.
		assertScreen("] To start the game, the following application will be closed.\n"
				+ "  [com_ralverio_companionutil_id_alert_confirm_game_name_text] Other Game");
		host.tap("com_ralverio_companionutil_id_alert_confirm_positive_button");
		// OK boots the game, and the printed list of applications no longer holds Other Game.
		assertPrinted("[Living-Room] boot result 0: running, applications [NPXS29001_00 NPXS29001_00]");
		assertConnectResult("error[-1]");
	}

	@Test
	public void twoApplicationsInTheWayAndCancelWithdraws() throws IOException {
		console("127.0.0.2", "Living-Room", "--app", "CUSA00001_00=Other Game", "--app", "CUSA00002_00=Video");
		choose("Living-Room");
		// With two applications, the plural text is used and the second name goes in its own
		// field.
		assertScreen("] To start the game, the following applications will be closed.\n"
				+ "  [com_ralverio_companionutil_id_alert_confirm_game_name_text] Other Game\n"
				+ "  [com_ralverio_companionutil_id_alert_confirm_game_name2_text] Video");
		host.tap("com_ralverio_companionutil_id_alert_confirm_negative_button");
		// Cancel withdraws: both applications keep running, and the connect ends with error 0.
		assertPrinted("withdrawn, running, applications [CUSA00001_00 Other Game, CUSA00002_00 Video]");
		assertConnectResult("error[0]");
	}

	@Test
	public void backKeyCancelsTheConnectingScreen() throws IOException {
		console("127.0.0.2", "Living-Room");
		choose("Living-Room");
		assertScreen("== CompanionUtilConnectingActivity");
		// Back on the connecting screen returns straight to the sample's own activity.
		host.back();
		assertEquals(top, host.top());
		assertConnectResult("error[0]");
	}

	@Test
	public void consoleLoggedInToBeforeIsChosenWithoutATap() throws IOException {
		console("127.0.0.2", "Living-Room");
		choose("Living-Room");
		assertScreen("== GamePlayActivity");
		// Leaving the game closes the session, and the next Connect logs in again without a
		// sign-in or a pick.
		host.back();
		assertPrinted("[Living-Room] session closed");
		host.tap("button_connect");
		// Two occurrences of "login from alice" split the printed text into three pieces, provided
		// more text follows the second, since String.split drops trailing empty pieces.
		assertTrue(host.waitUntil(() -> printed().split("login from alice").length == 3, 10000));
		assertScreen("== GamePlayActivity");
	}
}
