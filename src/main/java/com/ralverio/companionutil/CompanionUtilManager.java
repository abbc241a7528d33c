/*
 * Drives the session service for one activity. bindService binds it; once connected, a registered
 * callback turns service results into handler messages. Each user-facing operation ends by
 * launching CompanionUtilDummyActivity with startActivityForResult at mOffset plus a fixed code,
 * and getResult strips the offset again. Discovery is timed here: startDiscovery starts the
 * service's search, mCallback collects consoles into mDiscovered, and mDiscoveryDone delivers a
 * copy after DISCOVERY_TIME. Methods that call checkBound throw until onServiceConnected has run.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * The library as apps use it. Results come back through the calling activity's onActivityResult
 * with request code offset + 256 (connect and start a game), 258 (disconnect), 259 (bind), 260
 * (unbind) or 261 to 263 (sign-in); read them with getResult. The handler given to bindService
 * gets 512 when the console session is lost, 513 with a discovery result and 514 when the
 * signed-in account changes.
 */
public class CompanionUtilManager {
	private static final String TAG = CompanionUtilManager.class.getSimpleName();

	/**
	 * Where discovery datagrams go: the apps set it from getWifiBroadcastAddress.
	 */
	public static String mBroadCastAddress;

	private static final int DISCOVERY_TIME = 3000;

	/**
	 * Added to every request code so an app can keep these results apart from its own; with offset
	 * 1000, disconnect comes back as 1258.
	 */
	private final int mOffset;
	private Activity mActivity;
	private Handler mHandler;
	private CompanionUtilSessionService mService;
	private ArrayList<String> mTitleIdList;
	/**
	 * Non-null exactly while a discovery started here is running: mCallback and cancelDiscovery
	 * use it as that flag, and mDiscoveryDone reads it as the titles to match.
	 */
	private ArrayList<String> mDiscoveryTitleIdList;
	private final ArrayList<CompanionUtilServerData> mDiscovered = new ArrayList<CompanionUtilServerData>();

	public CompanionUtilManager(int offset) {
		mOffset = offset;
	}

	/**
	 * The broadcast address of the Wi-Fi network that the phone is on, such as 192.168.0.255.
	 */
	public static String getWifiBroadcastAddress(Context context) {
		DhcpInfo dhcp = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return (broadcast & 0xff) + "." + ((broadcast >> 8) & 0xff) + "." + ((broadcast >> 16) & 0xff) + "." + ((broadcast >>> 24) & 0xff);
	}

	public void bindService(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		// Binding is asynchronous: mService stays null until mConnection.onServiceConnected runs,
		// so bound calls made right after this still throw.
		activity.bindService(new Intent(activity, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindService() throws CompanionUtilException {
		checkBound();
		// Discovery is stopped while mService is still set, because cancelDiscovery sends the stop
		// command through it.
		cancelDiscovery();
		mService.unregisterCallback(mCallback);
		mService = null;
		mActivity.unbindService(mConnection);
		startDummy(260, Activity.RESULT_OK);
	}

	/**
	 * Ends the session with the console.
	 */
	public void disconnect() throws CompanionUtilException {
		checkBound();
		mService.closeSession();
		startDummy(258, Activity.RESULT_OK);
	}

	public void setInitialInfo(CompanionUtilInitialInfo info) throws CompanionUtilException {
		checkBound();
		if (!mService.setInitialInfo(info)) {
			throw new CompanionUtilInitialInfoException("setInitialInfo() already called");
		}
	}

	/**
	 * Signs in if needed, lets the user choose a console, logs in to it and starts one of the
	 * titles; the result is the console's CompanionUtilServerData.
	 */
	public void connectAndStartGame(ArrayList<String> titleIdList) {
		mTitleIdList = titleIdList;
		if (mService != null) {
			mService.setTitleIdList(titleIdList);
		}
		startDummy(256, 0);
	}

	public Object getResult(int requestCode, int resultCode, Intent data) {
		// Strips the offset to find the operation. With offset 100, request code 356 becomes 256
		// and returns the ServerData extra; codes without an extra return the result code boxed.
		switch (requestCode - mOffset) {
		case 256:
			return data.getSerializableExtra("ServerData");
		case 261:
		case 262:
		case 263:
			return data.getSerializableExtra("SigninData");
		default:
			return Integer.valueOf(resultCode);
		}
	}

	public boolean isSignin() {
		return CompanionUtilStoreToken.getInstance().hasAccessToken();
	}

	public String getOnlineId() {
		return CompanionUtilStoreToken.getInstance().getOnlineId();
	}

	/**
	 * Signs the current account out (514) and lets the user sign in again (offset + 262).
	 */
	public void signinAsAnotherUser() throws CompanionUtilException {
		checkBound();
		CompanionUtilStoreToken.getInstance().setAccount(null, null);
		mHandler.sendEmptyMessage(514);
		startDummy(262, 0);
	}

	/**
	 * Listens for consoles for a few seconds, then sends 513 with every console found, each
	 * connectable when it runs one of the titles.
	 */
	public void startDiscovery(ArrayList<String> titleIdList) throws CompanionUtilException {
		checkBound();
		if (!mService.hasInitialInfo()) {
			throw new CompanionUtilInitialInfoException("setInitialInfo() not called");
		}
		if (!CompanionUtilDiscoveryActivity.isNetworkConnected(mActivity)) {
			// With no network, message 513 goes out with error 3, reason 1 and an empty list, and
			// no discovery starts.
			mHandler.sendMessage(mHandler.obtainMessage(513, new CompanionUtilDiscoveryResult(3, 1, new ArrayList<CompanionUtilServerData>())));
			return;
		}
		// Emptied before the flag is set, so consoles from an earlier run never mix into this one.
		mDiscovered.clear();
		mDiscoveryTitleIdList = titleIdList;
		String[] result = mService.serviceCommand(21, null);
		if (!"true".equals(result[0])) {
			// Cleared again so cancelDiscovery sends no stop for a search that never started.
			mDiscoveryTitleIdList = null;
			throw new CompanionUtilDiscoveryException("discovery can't start");
		}
		// One timer per run; cancelDiscovery removes it, so a cancelled run never sends 513.
		mHandler.postDelayed(mDiscoveryDone, DISCOVERY_TIME);
	}

	public void cancelDiscovery() {
		if (mDiscoveryTitleIdList != null) {
			mHandler.removeCallbacks(mDiscoveryDone);
			mDiscoveryTitleIdList = null;
			mService.serviceCommand(22, null);
		}
	}

	/**
	 * The remote keyboard: a text entry over the calling activity whose text goes to the console
	 * in session.
	 */
	public void openRemoteOsk() {
		final EditText editText = new EditText(mActivity);
		new AlertDialog.Builder(mActivity).setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked at click time, because the service may have been unbound while
						// the dialog was open.
						if (mService != null) {
							mService.sendRemoteOskText(editText.getText().toString());
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void checkBound() throws CompanionUtilException {
		if (mService == null) {
			throw new CompanionUtilException("service not bound");
		}
	}

	private void startDummy(int requestCode, int resultCode) {
		Intent intent = new Intent(mActivity, CompanionUtilDummyActivity.class);
		intent.putExtra("request_code", requestCode);
		intent.putExtra("result_code", resultCode);
		mActivity.startActivityForResult(intent, mOffset + requestCode);
	}

	private final Runnable mDiscoveryDone = new Runnable() {
		@Override
		public void run() {
			// Read before cancelDiscovery, which sets the field to null.
			ArrayList<String> titleIdList = mDiscoveryTitleIdList;
			cancelDiscovery();
			// A copy, so the list handed to the handler does not change if a later startDiscovery
			// clears mDiscovered.
			ArrayList<CompanionUtilServerData> list = new ArrayList<CompanionUtilServerData>(mDiscovered);
			for (CompanionUtilServerData data : list) {
				// A console is connectable when its running title id is one of the requested ones.
				// Running T2 with titles [T1, T2] sets T2; running none sets null.
				data.setConnectableGameNpTitleId(titleIdList.contains(data.getRunningAppTitleId()) ? data.getRunningAppTitleId() : null);
			}
			mHandler.sendMessage(mHandler.obtainMessage(513, new CompanionUtilDiscoveryResult(Activity.RESULT_OK, 0, list)));
		}
	};

	private final ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
		@Override
		public void onResultReady(int result, Object data) {
			if (result == 8) {
				mHandler.sendEmptyMessage(512);
			} else if (mDiscoveryTitleIdList != null && result == 9) {
				mDiscovered.add((CompanionUtilServerData) data);
			} else if (mDiscoveryTitleIdList != null && result == 10) {
				// The service passes the same instance on loss that it passed on discovery, so the
				// identity-based remove finds it; CompanionUtilServerData does not override
				// equals.
				mDiscovered.remove(data);
			}
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			mService = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
			mService.registerCallback(mCallback);
			// Forwards titles given to connectAndStartGame before the binding completed.
			if (mTitleIdList != null) {
				mService.setTitleIdList(mTitleIdList);
			}
			startDummy(259, Activity.RESULT_OK);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
}
