package com.ralverio.untildawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralverio.console.ConsoleStandIn;
import com.ralverio.host.HostTestCase;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The companion app's jobs, with the engine scripts' calls made as the scripts make them.
 */
public class CompanionAppTest extends HostTestCase {
	private CompanionActivity activity;
	private LoginActivity login;

	@Before
	public void launch() {
		activity = host.launch(CompanionActivity.class);
		new CompanionConnectedActivity(activity);
		login = new LoginActivity(activity);
	}

	private ConsoleStandIn connect() throws IOException {
		ConsoleStandIn console = console("127.0.0.2", "Living-Room", "--app", "CUSA00359_00=Until Dawn", "--game", "companion");
		login.showSENLogin();
		signIn("alice");
		assertScreen("] Living-Room");
		host.pick("Living-Room");
		assertPrinted("EVENT_SENLogin_Success");
		assertPrinted("[Living-Room] game connect");
		return console;
	}

	@Test
	public void localNotificationsFallDueAndCancel() {
		// The text comes before the title in these calls. Only the 1-second notification is
		// expected to post within the 5-second wait below.
		activity.scheduleNotification(1, "The night begins", "Until Dawn");
		activity.scheduleNotification(60, "Come back", "Later");
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		// The alarms carry request codes 12345 and 12346, in the order they were scheduled, which
		// is also the order in which they fall due.
		assertEquals(12345, shadowOf(alarms.get(0).operation).getRequestCode());
		assertEquals(12346, shadowOf(alarms.get(1).operation).getRequestCode());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.waitUntil(() -> shadowOf(nm).size() == 1, 5000));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Until Dawn", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The night begins", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.udcanotification, n.getSmallIcon().getResId());
		// Tapping the notification must open CompanionActivity.
		assertEquals(CompanionActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		activity.cancelAllNotifications();
		// No alarm is left after cancelAllNotifications, not even the 60-second one that never
		// fell due.
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void languageAndRegion() {
		activity.requestLanguageAndRegion();
		// The answer is region first, then locale. Under Robolectric's default en_US locale it is
		// "US,en_US".
		assertPrinted("UnitySendMessage MobileBridge EVENT_ReceiveLanguageAndRegion US,en_US");
	}

	@Test
	public void backKeyLeavesTheActivityOpen() {
		// The back key must neither finish the activity nor replace it.
		host.back();
		assertSame(activity, host.top());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void debugWebViewConnectsWithoutWaitingForTheBindResult() throws IOException {
		console("127.0.0.2", "Living-Room", "--app", "CUSA00359_00=Until Dawn", "--game", "companion");
		login.showSENLogin();
		login.DebugWebView();
		// The bind result starts a second connect, whose screens come on top; it connects the game.
		signIn("alice");
		assertScreen("] Living-Room");
		host.pick("Living-Room");
		assertPrinted("EVENT_SENLogin_Success");
		assertPrinted("[Living-Room] game connect");
		// DebugWebView's own connect waits below; with the session live it skips the login.
		signIn("alice");
		// The boot request shows that DebugWebView's own connect went on to boot the title.
		assertPrinted("[Living-Room] boot request [CUSA00359_00");
		// Two pieces means "login from alice" was printed exactly once, so the second connect did
		// not log in again.
		assertEquals(2, printed().split("login from alice").length);
	}

	@Test
	public void requestsMadeBeforeTheGameConnectsAreSentAfterTheConnectPacket() throws IOException {
		// Both requests are made before any console exists. They must be held and then sent after
		// the connect packet, in the order they were made.
		activity.requestGameState();
		activity.sendDataSchema("schema-1");
		connect();
		assertPrinted("[Living-Room] game data schema: schema-1");
		String out = printed();
		assertTrue(out.indexOf("game connect") < out.indexOf("game state request"));
		assertTrue(out.indexOf("game state request") < out.indexOf("game data schema: schema-1"));

		// Once connected, schemas go straight out. The é in schema-3 takes two bytes in UTF-8, so
		// it checks that the frame length counts bytes, not characters.
		activity.sendDataSchema("schema-2");
		assertPrinted("[Living-Room] game data schema: schema-2");
		activity.sendDataSchema("sch\u00e9ma-3");
		assertPrinted("[Living-Room] game data schema: sch\u00e9ma-3");
	}

	@Test
	public void eventsFromTheGameReachTheEngine() throws IOException {
		ConsoleStandIn console = connect();
		// Each console command sends its own packet: "call" id 4 with one character, "state" id 5,
		// "profile" id 6 and "chapter" id 7. Each must reach the engine as the matching EVENT_
		// line.
		console.command("call A");
		assertPrinted("EVENT_TriggerPhoneCall A");
		console.command("state chapter 3");
		assertPrinted("EVENT_ReceiveGameState chapter 3");
		console.command("profile brave,curious");
		assertPrinted("EVENT_ReceivePlayerProfile brave,curious");
		console.command("chapter saved Sam");
		assertPrinted("EVENT_ReceiveChapterEndEvents saved Sam");

		// Texts in other scripts take more bytes than characters; a state longer than one read
		// (4096 bytes) arrives in pieces.
		String night = "\u591c".repeat(1700);
		console.command("state " + night);
		assertPrinted("EVENT_ReceiveGameState " + night + "\n");
		console.command("profile \u52c7\u6562");
		assertPrinted("EVENT_ReceivePlayerProfile \u52c7\u6562\n");
		console.command("chapter \u751f\u5b58");
		assertPrinted("EVENT_ReceiveChapterEndEvents \u751f\u5b58\n");
	}

	@Test
	public void consoleClosingTheSessionDisconnects() throws IOException {
		// Closing only the session must still end the game connection: the console prints that its
		// game socket closed.
		connect().command("close");
		assertPrinted("EVENT_SENLogin_Disconnect");
		assertPrinted("[Living-Room] game connection closed");
	}

	@Test
	public void failingGameConnectionDisconnects() throws IOException {
		// Here only the game sockets are closed, and the app must still report the disconnect to
		// the engine.
		connect().command("close-game");
		assertPrinted("EVENT_SENLogin_Disconnect");
	}
}
