/*
 * Keeps its own activity stack and queue of pending starts: an instrumentation monitor, or launch,
 * queues each start, and pump turns queued starts into built activities and finishing activities
 * into removals with results, one change per round, after running the main looper and due alarms.
 * Each entry remembers its starter and request code, which is how results and forwarded results
 * reach onActivityResult. advance and waitUntil move real time and the looper clock together in 50
 * ms steps, so that network threads can answer. The user methods find views by resource entry name
 * in the input window and pump after acting.
 */
package com.ralverio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralverio.companionutil.CompanionUtilSessionService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the Android system's part for the app under Robolectric: Wi-Fi on, the real session
 * service handed to whoever binds it, each started activity built on top of a stack and its result
 * delivered to the one that started it (forwarded for FLAG_ACTIVITY_FORWARD_RESULT), the main
 * looper run as time passes, due alarms delivered. It also prints the screen on top and acts as the
 * user on it.
 */
public class AndroidHost {

	/** One activity on the stack, with whom its result goes to. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		/**
		 * The activity whose onActivityResult gets this one's result; null when the starter was
		 * not an activity.
		 */
		Activity starter;
		/**
		 * -1 means no result is delivered; a starter whose result was forwarded is set to -1.
		 */
		int requestCode;
		/**
		 * True between resume and pause, so pause is called only on a resumed activity and resume
		 * only on a paused one.
		 */
		boolean resumed;
	}

	/** A start seen by the instrumentation: who started which intent, for which request code. */
	private static class Start {
		/**
		 * The context that called startActivity; an Activity here becomes the starter, and any
		 * other context gives no result target.
		 */
		final Context who;
		final Intent intent;
		/**
		 * -1 for a start that asks for no result.
		 */
		final int requestCode;

		Start(Context who, Intent intent, int requestCode) {
			this.who = who;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The step of advance and waitUntil in milliseconds, used both for real sleep and for looper
	 * time.
	 */
	private static final int STEP = 50;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Bottom first; the last entry is the activity on top.
	 */
	private final List<Entry> mStack = new ArrayList<Entry>();
	/**
	 * Starts not yet built, in FIFO order; startActivities takes one per pump round.
	 */
	private final List<Start> mStarts = new ArrayList<Start>();
	/**
	 * Created once; a bindService from any component gets the binder of this same instance, so
	 * every manager talks to one service.
	 */
	private final CompanionUtilSessionService mService;

	public AndroidHost() {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network as the active one; wifiOff replaces it with a mobile
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The phone's Wi-Fi network is this machine's loopback, 127.0.0.1 on 127.0.0.0/8, where the
		// console stand-ins answer discovery.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

		Intent serviceIntent = new Intent(mApp, CompanionUtilSessionService.class);
		// The service is created here, not bound by the system, so its onBind binder can be
		// registered up front for bindService.
		mService = Robolectric.buildService(CompanionUtilSessionService.class, serviceIntent).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, CompanionUtilSessionService.class), mService.onBind(serviceIntent));

		// Sees every startActivity in the process; returning null lets the start go ahead, and
		// this only records it for pump to build.
		InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
				// Stays -1 for a plain startActivity or a caller that is not an activity.
				int requestCode = -1;
				if (who instanceof Activity) {
					ShadowActivity.IntentForResult started;
					// Pops every start for result that the shadow recorded for who and keeps the
					// request code of the one whose Intent is this very object; emptying the queue
					// keeps old entries from matching a later start.
					while ((started = shadowOf((Activity) who).getNextStartedActivityForResult()) != null) {
						if (started.intent == intent) {
							requestCode = started.requestCode;
						}
					}
				}
				mStarts.add(new Start(who, intent, requestCode));
				return null;
			}
		});
	}

	/** Takes the network away, as when the phone has no Wi-Fi. */
	public void wifiOff() {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the network type changes; the network stays connected, so code that needs Wi-Fi in
		// particular finds none.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Launches an activity as the launcher does. */
	public <T extends Activity> T launch(Class<T> activityClass) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(mApp, activityClass);
		// The application is the starter here, so no onActivityResult follows when this activity
		// finishes.
		mStarts.add(new Start(mApp, intent, -1));
		pump();
		// Returns whatever is on top after pump, cast to T.
		return activityClass.cast(top());
	}

	/** Ends the run: the app's activities and the service go away. */
	public void shutdown() {
		// Goes top down and pauses only resumed entries, since the controller must go through
		// pause, stop and destroy in order.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			if (e.resumed) {
				e.controller.pause();
			}
			e.controller.stop().destroy();
		}
		mStack.clear();
		// Called directly, because the service was created directly and never bound by the system.
		mService.onDestroy();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity;
	}

	///////////////////////////////////////////////////////
	// Time
	///////////////////////////////////////////////////////

	/** Runs what is due on the main looper and starts and finishes activities until nothing moves. */
	public void pump() {
		// Runs at most 100 rounds, which bounds an app that keeps starting or finishing
		// activities. Each round runs the tasks already due on the main looper without moving its
		// clock, delivers alarms, then makes at most one stack change; finishActivities runs only
		// when there was nothing to start, and the loop returns after a round that changes
		// nothing.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			deliverDueAlarms();
			if (!startActivities() && !finishActivities()) {
				return;
			}
		}
	}

	/** Lets ms pass, in real time too, so that the network and the consoles can answer. */
	public void advance(long ms) {
		// Rounds up to whole steps, so advance(120) runs three steps, 150 ms. Each step sleeps in
		// real time so background threads can progress, then moves the looper clock by the same
		// amount so posted delays fall due.
		for (long t = 0; t < ms; t += STEP) {
			try {
				Thread.sleep(STEP);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and goes on with the step.
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			pump();
		}
	}

	/** Lets time pass until the condition holds; false if it doesn't within the timeout. */
	public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		// Checks before each step and once more at the end, so a condition that turns true in the
		// last step still counts; a 10000 ms timeout allows up to 200 steps.
		for (long t = 0; t < timeoutMs; t += STEP) {
			if (condition.getAsBoolean()) {
				return true;
			}
			advance(STEP);
		}
		return condition.getAsBoolean();
	}

	/** Lets time pass until the screen shows the text; false if it doesn't within the timeout. */
	public boolean waitFor(final String text, long timeoutMs) {
		return waitUntil(() -> screen().contains(text), timeoutMs);
	}

	private void deliverDueAlarms() {
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		// Walks a copy, because cancel below changes the scheduled list. Whether an alarm is due
		// is judged by wall-clock time from Date, not by the looper clock, and alarms without a
		// PendingIntent are left alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
			if (alarm.triggerAtTime <= new Date().getTime() && alarm.operation != null) {
				// Cancelled before it is sent, so each alarm fires once; a failed send fails the
				// run with IllegalStateException.
				am.cancel(alarm.operation);
				try {
					alarm.operation.send();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	///////////////////////////////////////////////////////
	// Activities
	///////////////////////////////////////////////////////
	private boolean startActivities() {
		if (mStarts.isEmpty()) {
			return false;
		}
		// Takes only one start per call; pump comes back for the rest, so starts made by the new
		// activity queue behind.
		Start start = mStarts.remove(0);
		Entry entry = new Entry();
		Entry starter = find(start.who);
		// A forwarded start takes over its starter's target and request code, and the starter
		// gives up its own code. Example: A starts B with code 5, and B starts C with
		// FLAG_ACTIVITY_FORWARD_RESULT; C gets starter A and code 5 while B gets -1, so only C's
		// finish calls A.onActivityResult(5, ...).
		if ((start.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && starter != null) {
			entry.starter = starter.starter;
			entry.requestCode = starter.requestCode;
			starter.requestCode = -1;
		} else {
			entry.starter = (start.who instanceof Activity) ? (Activity) start.who : null;
			entry.requestCode = start.requestCode;
		}
		if (!mStack.isEmpty()) {
			// The old top is paused before the new activity is created.
			pause(mStack.get(mStack.size() - 1));
		}
		try {
			// Needs an intent that names its component, since the class is loaded by that name.
			entry.controller = Robolectric.buildActivity(
					Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class), start.intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		entry.activity = entry.controller.get();
		// Pushed before create, so starts and finishes made inside onCreate find it as their
		// starter.
		mStack.add(entry);
		entry.controller.create();
		// An activity that finishes in onCreate is never started or resumed; finishActivities
		// removes it later with resumed still false.
		if (!entry.activity.isFinishing()) {
			entry.controller.start().postCreate(null).resume().visible();
			entry.resumed = true;
		}
		return true;
	}

	private boolean finishActivities() {
		// Scans from the top and handles only the first finishing activity it finds; pump calls
		// again for any others.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			if (e.activity.isFinishing()) {
				pause(e);
				mStack.remove(i);
				// The result goes out only when a request code was given and the starter still
				// lives; getResultCode is RESULT_CANCELED unless the activity set another code.
				if (e.requestCode >= 0 && e.starter != null && !e.starter.isDestroyed()) {
					ShadowActivity result = shadowOf(e.activity);
					// Delivered before the activity below resumes, in the platform's order of
					// onActivityResult before onResume.
					shadowOf(e.starter).callOnActivityResult(e.requestCode, result.getResultCode(), result.getResultIntent());
				}
				if (!mStack.isEmpty()) {
					Entry below = mStack.get(mStack.size() - 1);
					// The new top may already be resumed or may itself be finishing; only a paused
					// activity that is not finishing is resumed.
					if (!below.resumed && !below.activity.isFinishing()) {
						below.controller.resume();
						below.resumed = true;
					}
				}
				// Skips an activity that has already been destroyed.
				if (!e.activity.isDestroyed()) {
					e.controller.stop().destroy();
				}
				return true;
			}
		}
		return false;
	}

	private void pause(Entry e) {
		if (e.resumed) {
			e.controller.pause();
			e.resumed = false;
		}
	}

	/**
	 * Matches by identity; the application context, or an activity not on the stack, gives null.
	 */
	private Entry find(Context who) {
		for (Entry e : mStack) {
			if (e.activity == who) {
				return e;
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////
	// The screen
	///////////////////////////////////////////////////////

	/** The screen on top: the activity, its texts with their view ids, list rows, dialogs, notifications. */
	public String screen() {
		// Lines take the form "  [entry name] text", which is what tests match with "] text"; a
		// view with no id has empty brackets.
		StringBuilder out = new StringBuilder();
		Activity top = top();
		// Prints "(no activity)" when the stack is empty.
		out.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
		if (top != null) {
			describe(top.getWindow().getDecorView(), out);
			Menu menu = shadowOf(top).getOptionsMenu();
			for (int i = 0; menu != null && i < menu.size(); i++) {
				out.append("  menu [").append(idName(menu.getItem(i).getItemId())).append("] ").append(menu.getItem(i).getTitle()).append('\n');
			}
		}
		// Showing dialogs follow the activity, and notifications come last.
		for (Dialog dialog : showingDialogs()) {
			out.append("-- dialog\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			out.append("-- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	private void describe(View v, StringBuilder out) {
		// A view that is not VISIBLE is skipped with everything inside it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Checked before ViewGroup, so a list's rows come from its adapter rather than from its
		// children: every row, on screen or not, is built fresh with getView(i, null, list) and
		// indented four more spaces under a "row i:" header.
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				describe(list.getAdapter().getView(i, null, list), row);
				out.append("  row ").append(i).append(":\n").append(row.toString().replace("  ", "      "));
			}
		} else if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// An empty TextView is left out, but an EditText is always listed, so an empty input
			// field still shows.
			if (text.length() > 0 || v instanceof EditText) {
				out.append("  [").append(idName(v.getId())).append("] ").append(text.toString().trim()).append('\n');
			}
		} else if (v instanceof ImageButton && v.getId() != View.NO_ID) {
			out.append("  [").append(idName(v.getId())).append("] (image button ").append(v.getContentDescription()).append(")\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private String idName(int id) {
		// A view with no id gives an empty name.
		if (id == View.NO_ID) {
			return "";
		}
		try {
			return mApp.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			// Ids made at run time have no resource entry and show as their number.
			return Integer.toString(id);
		}
	}

	private List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		// The shown dialogs include ones since dismissed, hence the isShowing filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	/** The window that takes the user's input: the last dialog showing, else the activity on top. */
	private View window() {
		List<Dialog> dialogs = showingDialogs();
		return dialogs.isEmpty() ? top().getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
	}

	private View find(View v, String idName) {
		// A view matches only when it is visible and has that entry name; the first match in
		// depth-first order wins, so of two views with one id, the earlier one is found.
		if (v.getVisibility() == View.VISIBLE && v.getId() != View.NO_ID && idName(v.getId()).equals(idName)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), idName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private <T extends View> T findFirst(View v, Class<T> type) {
		// Returns the first visible view of the type in depth-first order.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = findFirst(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////
	// The user
	///////////////////////////////////////////////////////

	public void tap(String idName) {
		View v = find(window(), idName);
		// Throws when no view of that name is in the input window; after the click, pump lets
		// every start, finish and posted task it caused settle.
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on the screen");
		}
		v.performClick();
		pump();
	}

	/**
	 * Types the text into the view ("-": the first text field on the screen), one character at a
	 * time into whichever field has the focus.
	 */
	public void type(String idName, String text) {
		View v = idName.equals("-") ? findFirst(window(), EditText.class) : find(window(), idName);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on the screen");
		}
		// Focus is asked for first, so the first character goes into v; later characters follow
		// the focus when the app moves it to another EditText.
		v.requestFocus();
		for (char c : text.toCharArray()) {
			// When the focused view is not an EditText, v must be one itself or the cast throws;
			// the pump after each character lets text watchers react before the next one.
			View focused = window().findFocus();
			((EditText) (focused instanceof EditText ? focused : v)).append(String.valueOf(c));
			pump();
		}
	}

	/** Picks the row of the list on the screen at this position, or the first that shows this text. */
	public void pick(String row) {
		AbsListView list = findFirst(window(), AbsListView.class);
		int position = -1;
		// Builds each row's text the same way screen does, so a row can be found by "] " plus its
		// text.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			StringBuilder texts = new StringBuilder();
			describe(list.getAdapter().getView(i, null, list), texts);
			// A number is taken as a position first, and the first matching row wins; for example,
			// "0" picks the first row even if a later row shows the text 0.
			if (position < 0 && (row.equals(Integer.toString(i)) || texts.toString().contains("] " + row))) {
				position = i;
			}
		}
		if (position < 0) {
			throw new IllegalArgumentException("no row " + row + " on the screen");
		}
		// The click gets a row view built fresh from the adapter, not one of the list's children.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		pump();
	}

	public void back() {
		List<Dialog> dialogs = showingDialogs();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Both the down and up events go to the last showing dialog if there is one, otherwise to
		// the activity on top.
		if (dialogs.isEmpty()) {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		} else {
			dialogs.get(dialogs.size() - 1).dispatchKeyEvent(down);
			dialogs.get(dialogs.size() - 1).dispatchKeyEvent(up);
		}
		pump();
	}

	public void menu(String idName) {
		// Looks the id up by entry name in the app's package; an unknown name gives 0.
		shadowOf(top()).clickMenuItem(mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName()));
		pump();
	}

	public void screenshot(String file) throws IOException {
		View decor = top().getWindow().getDecorView();
		// At least 1 by 1, since createBitmap rejects a zero size, which a view not yet laid out
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// Dialogs are drawn over the activity on the same canvas, from its top left.
		for (Dialog dialog : showingDialogs()) {
			dialog.getWindow().getDecorView().draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
