/*
 * Drives CompanionUtilManager through launched activities and checks its results by counting the
 * log lines its callers write. The manager reports asynchronously, so each step is followed by
 * host.pump before anything is counted.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ralverio.host.HostTestCase;
import com.ralverio.sample.companionutil.basic.GameTopActivity;
import com.ralverio.untildawn.CompanionActivity;
import com.ralverio.untildawn.CompanionConnectedActivity;
import com.ralverio.untildawn.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * CompanionUtilManager's results, as its callers receive them.
 */
public class CompanionUtilManagerTest extends HostTestCase {

	/**
	 * Counts messages under the tag that match exactly; a message that only contains the text is
	 * not counted.
	 */
	private static int count(String tag, String msg) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			n += item.msg.equals(msg) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bindDisconnectAndUnbindReportThroughOnActivityResult() throws CompanionUtilException {
		GameTopActivity top = host.launch(GameTopActivity.class);
		// Launching GameTopActivity already binds once, so after the second manager binds, the
		// count becomes 2.
		assertEquals(1, count("GameTopActivity", "REQUEST_BIND_SERVICE:-1"));
		// A second manager with the sample's offset reports to the same onActivityResult.
		final CompanionUtilManager manager = new CompanionUtilManager(0x00FF);
		manager.bindService(top, new Handler(Looper.getMainLooper()));
		host.pump();
		assertEquals(2, count("GameTopActivity", "REQUEST_BIND_SERVICE:-1"));
		manager.disconnect();
		host.pump();
		assertEquals(1, count("GameTopActivity", "REQUEST_DISCONNECT:-1"));
		manager.unbindService();
		host.pump();
		assertEquals(1, count("GameTopActivity", "REQUEST_UNBIND_SERVICE:-1"));
		// Once unbound, a second unbindService throws instead of reporting again.
		assertThrows(CompanionUtilException.class, manager::unbindService);
	}

	@Test
	public void initialInfoSetTwiceIsLoggedAndTheConnectGoesOn() {
		CompanionActivity activity = host.launch(CompanionActivity.class);
		new CompanionConnectedActivity(activity);
		LoginActivity login = new LoginActivity(activity);
		login.showSENLogin();
		assertScreen("== CompanionUtilSigninActivity");
		login.DebugWebView();
		host.pump();
		// setInitailInfo is called a second time during this flow; the call is logged once under
		// CompanionInterface, and the sign-in screen still stays on top.
		assertEquals(1, count("CompanionInterface", "setInitailInfo() already called"));
		assertTrue(host.screen().startsWith("== CompanionUtilSigninActivity"));
	}
}
