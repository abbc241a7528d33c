/*
 * Drives the sample app through AndroidHost against ConsoleStandIn consoles on loopback addresses,
 * starting from GameTopActivity. It covers connecting, switching accounts, discovery and its
 * errors, the settings screen, the play screen and a lost connection. connect() is the shared
 * path: start a console, tap Connect, sign in as alice, pick the console, then wait for the play
 * screen and the console's "game connect". Assertions read the screen dump, views found by id, the
 * consoles' printed lines and Robolectric's log.
 */
package com.ralverio.sample.companionutil.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.console.ConsoleStandIn;
import com.ralverio.host.HostTestCase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The sample app's jobs, from GameTopActivity as the launcher starts it.
 */
public class SampleAppTest extends HostTestCase {
	private GameTopActivity top;

	@Before
	public void launch() {
		top = host.launch(GameTopActivity.class);
	}

	private ConsoleStandIn connect() throws IOException {
		// No --app is given, so the console runs nothing. Its boot handler then puts the requested
		// title in front and answers "boot result 0", which the first test waits for.
		ConsoleStandIn console = console("127.0.0.2", "Living-Room");
		host.tap("button_connect");
		signIn("alice");
		assertScreen("] Living-Room");
		host.pick("Living-Room");
		assertScreen("== GamePlayActivity");
		assertPrinted("[Living-Room] game connect");
		return console;
	}

	private String onlineIdLine() {
		return ((TextView) top.findViewById(R.id.text_onlind_id)).getText().toString();
	}

	/**
	 * Joins every message logged under the tag, one per line, for substring checks.
	 */
	private String log(String tag) {
		StringBuilder out = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.append(item.msg).append('\n');
		}
		return out.toString();
	}

	@Test
	public void connectStartsTheGameAndOpensThePlayScreen() throws IOException {
		connect();
		assertPrinted("[Living-Room] boot result 0");
		assertEquals("OnlineID:alice", onlineIdLine());
		String result = log("GameTopActivity");
		assertTrue(result, result.contains("address[127.0.0.2:9295]") && result.contains("connectable[NPXS29001_00]")
				&& result.contains("runningApp[NPXS29001_00]") && result.contains("error[-1]"));
	}

	@Test
	public void useAnotherAccount() {
		host.tap("button_use_another_account");
		signIn("alice");
		assertScreen("OnlineID:alice");
		host.tap("button_use_another_account");
		// Tapping the button again empties the online-ID line before the next sign-in.
		assertEquals("", onlineIdLine());
		signIn("bob");
		assertScreen("OnlineID:bob");
	}

	@Test
	public void discoveryListsConsolesAndTellsThePlayerCount() throws IOException {
		// Living-Room runs the sample with one player. Den runs it with four players in slots 1 to
		// 4, and Bedroom runs another title. The three picks below expect, in order, a player
		// count of 1, the full-game message, and the not-running message.
		console("127.0.0.2", "Living-Room", "--app", "NPXS29001_00=Sample Game").command("player 1 Ann 0 0 0 0 0 0 0 0");
		ConsoleStandIn full = console("127.0.0.3", "Den", "--app", "NPXS29001_00=Sample Game");
		for (int i = 1; i <= 4; i++) {
			full.command("player " + i + " P" + i + " 0 " + (i - 1) + " 0 0 0 0 0 0");
		}
		console("127.0.0.4", "Bedroom", "--app", "CUSA00001_00=Other Game");
		host.tap("button_start_discovery");
		assertScreen("] Processing…");
		assertScreen("] Bedroom");
		// This text, spelled as here, must appear in the GameDiscovery log during the run.
		assertTrue(log("GameDiscovery").contains("setInitailInfo() already called"));

		// Rows are built through the adapter. The name column must be red exactly for the consoles
		// whose front application is Sample Game, so Living-Room and Den are red and Bedroom is
		// black.
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean runsSample = ((TextView) row.findViewById(R.id.column_game_name)).getText().toString().equals("Sample Game");
			assertEquals(runsSample ? Color.RED : Color.BLACK, ((TextView) row.findViewById(R.id.column_game_name)).getCurrentTextColor());
		}

		host.pick("Living-Room");
		assertScreen("1 players are in the game.");
		// button1 is the dialog's positive button. Each message is dismissed before the next
		// console is picked.
		host.tap("button1");
		host.pick("Den");
		assertScreen("The game already has the maximum number of players.");
		host.tap("button1");
		host.pick("Bedroom");
		assertScreen("The game is not running on this console.");
	}

	@Test
	public void discoveryTimesOutWhenTheGameDoesNotAnswer() throws IOException {
		ConsoleStandIn console = console("127.0.0.2", "Living-Room", "--app", "NPXS29001_00=Sample Game");
		host.tap("button_start_discovery");
		assertScreen("] Living-Room");
		// The console is stopped once the list shows it, so the game request sent after the pick
		// gets no answer.
		console.stop();
		host.pick("Living-Room");
		assertScreen("The game did not answer.");
	}

	@Test
	public void cancellingTheDiscoverySpinnerClosesTheScreen() {
		host.tap("button_start_discovery");
		assertScreen("] Processing…");
		// Back on the spinner must close the discovery screen, leaving GameTopActivity on top.
		host.back();
		assertEquals(top, host.top());
	}

	@Test
	public void discoveryWithoutWifiShowsTheNetworkError() {
		host.wifiOff();
		host.tap("button_start_discovery");
		assertScreen("Connect to a Wi-Fi network and try again.");
	}

	@Test
	public void settingsStayAndReachTheGameWhenThePlayScreenResumes() throws IOException {
		connect();
		// Settings opens from the options menu of the play screen.
		host.menu("action_settings");
		assertScreen("== GameSettingsActivity");
		host.pick("Background colour");
		host.pick("Red");
		host.pick("Object shape");
		host.pick("Circle");
		assertScreen("] Red");
		host.back();
		// The customize packet is sent only after back returns to the play screen. The console
		// prints its four ints as they arrive, so the red background shows in RGBA order with
		// shape 1 for Circle.
		assertPrinted("game customize: background FF0000FF shape 1 size 0 object 00000000 (RGBA)");
	}

	@Test
	public void playScreenShowsPlayersAndSendsTheKeyboardText() throws IOException {
		ConsoleStandIn console = connect();
		console.command("player 1 Alice 3 0 120 10 5 7 5 2");
		assertScreen("[UserStatus1] Me: playing");
		assertEquals("Alice", ((TextView) host.top().findViewById(R.id.UserName1)).getText().toString().trim());
		assertEquals("120", ((TextView) host.top().findViewById(R.id.UserScore1)).getText().toString());

		// The console's "start" packet hides the remote-keyboard button, and its "end" packet
		// shows it again.
		console.command("start");
		assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.button_remote_osk).getVisibility() == View.GONE, 5000));
		console.command("end");
		assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.button_remote_osk).getVisibility() == View.VISIBLE, 5000));

		host.tap("button_remote_osk");
		// The text is sent when the dialog's button1 is tapped, and the console prints it as
		// keyboard text.
		host.type("-", "hello");
		host.tap("button1");
		assertPrinted("[Living-Room] keyboard text: hello");

		// Leaving the play screen must send the game disconnect and return to GameTopActivity.
		host.back();
		assertPrinted("[Living-Room] game disconnect");
		assertEquals(top, host.top());
	}

	@Test
	public void playScreenWaitsWhileTheGameConnects() {
		top.startActivity(new Intent(top, GamePlayActivity.class).putExtra("address", "127.0.0.9"));
		assertScreen("[text_game_status] Connecting to the game…");
	}

	@Test
	public void connectAnswerArrivingInTwoPiecesOpensThePlayLayout() throws IOException {
		// A bare server stands in for the game, so the test can cut the 16-byte connect answer
		// after byte 6, inside the header. The play layout may open only once all 16 bytes are in.
		// The 10-second timeout makes accept fail instead of hanging if the app never connects.
		try (ServerSocket game = new ServerSocket(12000, 1, InetAddress.getByName("127.0.0.7"))) {
			game.setSoTimeout(10000);
			top.startActivity(new Intent(top, GamePlayActivity.class).putExtra("address", "127.0.0.7"));
			host.pump();
			Socket socket = game.accept();
			byte[] done = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16).putInt(0).putInt(0).putInt(0x00010000).array();
			socket.getOutputStream().write(done, 0, 6);
			host.advance(300);
			socket.getOutputStream().write(done, 6, 10);
			assertScreen("[] Player\n");
		}
	}

	@Test
	public void consoleClosingTheSessionShowsTheDisconnectedDialog() throws IOException {
		// "close" closes the console's session socket. The app must show the lost-connection
		// dialog, and button1 returns to GameTopActivity.
		connect().command("close");
		assertScreen("The connection to the console was lost.");
		host.tap("button1");
		assertEquals(top, host.top());
	}
}
