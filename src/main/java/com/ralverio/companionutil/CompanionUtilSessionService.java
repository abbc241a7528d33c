/*
 * Runs two independent jobs for its binders. Discovery broadcasts a request on its own thread and
 * reports consoles as callbacks 9 (new), 11 (changed) and 10 (lost). The session opens a TCP
 * socket to the remembered console on the single-thread mSender and reads replies on a separate
 * receiver thread. It reports login results as 0, boot results as 13 and the session's end as 8.
 * Every callback is posted to the main looper, and state read across threads is volatile or
 * guarded by the service's monitor.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds consoles on the local network and holds the session with the chosen one. The screens and
 * CompanionUtilManager send it numbered commands through serviceCommand; what takes time comes
 * back on the main thread through ICompanionUtilSessionServiceCallback.onResultReady.
 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionService {
	private static final String TAG = CompanionUtilSessionService.class.getSimpleName();

	/**
	 * Consoles listen for discovery datagrams on this port.
	 */
	static final int DISCOVERY_PORT = 9302;
	static final String DISCOVERY_REQUEST = "SEARCH";
	static final String DISCOVERY_ANSWER = "CONSOLE";
	/**
	 * A discovery datagram goes out whenever this many ms pass without an answer; a console that
	 * misses DISCOVERY_LOST_ROUNDS rounds in a row is gone.
	 */
	private static final int DISCOVERY_INTERVAL = 1000;
	/**
	 * A console last seen in round r is dropped once a timeout pushes the round past r + 3; seen
	 * in round 2, it is lost at round 6.
	 */
	private static final int DISCOVERY_LOST_ROUNDS = 3;

	/**
	 * Session packets: a 4-byte little-endian length of the whole packet, a 4-byte id, the body.
	 */
	static final int ID_LOGIN = 1;
	static final int ID_LOGIN_RESULT = 2;
	static final int ID_BOOT_REQUEST = 3;
	static final int ID_BOOT_RESULT = 4;
	static final int ID_BOOT_DIALOG_CANCEL = 5;
	static final int ID_OSK_TEXT = 6;

	private final IBinder mBinder = new SessionServiceBinder();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lets a callback unregister while the loop in callback() walks the list.
	 */
	private final List<ICompanionUtilSessionServiceCallback> mCallbacks = new CopyOnWriteArrayList<ICompanionUtilSessionServiceCallback>();
	/**
	 * Connects and writes in order, off the main thread.
	 */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();

	private CompanionUtilInitialInfo mInitialInfo;
	/**
	 * Starts empty so commands 10 and 25 work before any setTitleIdList.
	 */
	private ArrayList<String> mTitleIdList = new ArrayList<String>();
	/**
	 * The console chosen with command 1; mSessionServerData is the one the open socket belongs to.
	 */
	private CompanionUtilServerData mServerData;
	private DatagramSocket mDiscoverySocket;

	private volatile Socket mSocket;
	private volatile CompanionUtilServerData mSessionServerData;
	private volatile boolean mLoggedIn;
	private volatile boolean mBootPending;
	/**
	 * Comes from the login reply or a successful boot; command 10 compares it with mTitleIdList.
	 */
	private volatile String mRunningTitleId;

	public class SessionServiceBinder extends Binder {
		public CompanionUtilSessionService getService() {
			return CompanionUtilSessionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Discovery and the session close first; tasks still queued on mSender then find no socket
		// and write nothing.
		stopDiscovery();
		closeSession();
		mSender.shutdown();
	}

	@Override
	public void registerCallback(ICompanionUtilSessionServiceCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	@Override
	public void unregisterCallback(ICompanionUtilSessionServiceCallback callback) {
		mCallbacks.remove(callback);
	}

	@Override
	public String[] serviceCommand(int command, Object data) {
		CompanionUtilLogUtil.d(TAG, "serviceCommand[" + command + "]");
		switch (command) {
		case 0: // the live console session
			// An empty array when there is no logged-in, open session.
			return isSessionAlive() ? CompanionUtilStringArray.of(mSessionServerData) : new String[0];
		case 1: // remember the chosen console
			mServerData = (CompanionUtilServerData) ((Map<?, ?>) data).get("ServerData");
			return null;
		case 2:
			return (mServerData == null) ? new String[0] : CompanionUtilStringArray.of(mServerData);
		case 3: // log in to the remembered console
			// Captured now, so the login targets the console chosen when the command ran, even if
			// command 1 changes it before mSender gets to it.
			final CompanionUtilServerData server = mServerData;
			mSender.execute(new Runnable() {
				@Override
				public void run() {
					login(server);
				}
			});
			return null;
		case 5: // end a login that has not succeeded; a logged-in session stays
			if (!mLoggedIn) {
				closeSession();
			}
			return null;
		case 10: // "1" when the console already runs a requested title
			String running = mRunningTitleId;
			// Running T2 with titles [T1, T2] gives "1"; no running title gives "0".
			return new String[] { (running != null && mTitleIdList.contains(running)) ? "1" : "0" };
		case 16: // give up the boot
			// The receiver then drops later boot results.
			mBootPending = false;
			return null;
		case 20: // log in again with the PIN or passcode kept in CompanionUtilStoreAccount
			send(ID_LOGIN, loginBody());
			return null;
		case 21:
			return new String[] { Boolean.toString(startDiscovery()) };
		case 22:
			stopDiscovery();
			return null;
		case 24: // boot request; "3" when it can't be sent
			if (mSocket == null || !mLoggedIn) {
				return new String[] { "3" };
			}
			// Set before the write is queued, so the answer can't arrive while the flag is still
			// false.
			mBootPending = true;
			send(ID_BOOT_REQUEST, ((CompanionUtilPacketBootRequest2) data).getBody());
			return new String[] { "0" };
		case 25:
			return mTitleIdList.toArray(new String[0]);
		case 29: // withdraw a boot confirmation
			send(ID_BOOT_DIALOG_CANCEL, ((CompanionUtilPacketBootDialogCancel2) data).getBody());
			return null;
		default:
			return null;
		}
	}

	/**
	 * False when the initial info was set already.
	 */
	synchronized boolean setInitialInfo(CompanionUtilInitialInfo info) {
		if (mInitialInfo != null) {
			return false;
		}
		mInitialInfo = info;
		return true;
	}

	synchronized boolean hasInitialInfo() {
		return mInitialInfo != null;
	}

	void setTitleIdList(ArrayList<String> titleIdList) {
		// A copy replaces the list as a whole, so later changes by the caller don't reach commands
		// 10 and 25.
		mTitleIdList = new ArrayList<String>(titleIdList);
	}

	/**
	 * The remote keyboard's text, to the console in session.
	 */
	void sendRemoteOskText(String text) {
		send(ID_OSK_TEXT, text.getBytes(StandardCharsets.UTF_8));
	}

	static String textOrNull(String[] texts, int index) {
		// An index past the end and empty text both give null: for [A, ""], index 0 gives A and
		// indexes 1 and 2 give null.
		return (index < texts.length && texts[index].length() > 0) ? texts[index] : null;
	}

	private void callback(final int result, final Object data) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ICompanionUtilSessionServiceCallback callback : mCallbacks) {
					callback.onResultReady(result, data);
				}
			}
		});
	}

	///////////////////////////////////////////////////////
	// Discovery
	///////////////////////////////////////////////////////
	private synchronized boolean startDiscovery() {
		// Closing the previous socket makes its thread's receive throw, so at most one discovery
		// thread runs.
		stopDiscovery();
		try {
			final InetAddress broadcast = InetAddress.getByName(CompanionUtilManager.mBroadCastAddress);
			final DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(DISCOVERY_INTERVAL);
			mDiscoverySocket = socket;
			new Thread("CompanionUtilDiscovery") {
				@Override
				public void run() {
					discover(socket, broadcast);
				}
			}.start();
			return true;
		} catch (IOException e) {
			CompanionUtilLogUtil.e(TAG, "startDiscovery " + e);
			return false;
		}
	}

	private synchronized void stopDiscovery() {
		if (mDiscoverySocket != null) {
			mDiscoverySocket.close();
			mDiscoverySocket = null;
		}
	}

	/**
	 * Runs until the socket is closed: asks, then takes answers until a round passes in silence.
	 */
	private void discover(DatagramSocket socket, InetAddress broadcast) {
		// Local to this run, so a restart reports every console as new again.
		Map<String, CompanionUtilServerData> found = new HashMap<String, CompanionUtilServerData>();
		Map<String, Integer> lastSeen = new HashMap<String, Integer>();
		byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
		int round = 0;
		try {
			socket.send(new DatagramPacket(request, request.length, broadcast, DISCOVERY_PORT));
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					round++;
					for (String guid : new ArrayList<String>(found.keySet())) {
						if (round - lastSeen.get(guid) > DISCOVERY_LOST_ROUNDS) {
							lastSeen.remove(guid);
							callback(10, found.remove(guid));
						}
					}
					// A new request goes out only after a silent round, not after each answer.
					socket.send(new DatagramPacket(request, request.length, broadcast, DISCOVERY_PORT));
					continue;
				}
				String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", -1);
				// An answer needs at least seven lines, starting with the answer tag: tag, name,
				// guid, status, port, title id, app name; anything else is skipped.
				if (fields.length < 7 || !DISCOVERY_ANSWER.equals(fields[0])) {
					continue;
				}
				String guid = fields[2];
				int status = Integer.parseInt(fields[3]);
				String titleId = textOrNull(fields, 5);
				// Any answer, changed or not, keeps the console alive.
				lastSeen.put(guid, round);
				CompanionUtilServerData data = found.get(guid);
				boolean isNew = (data == null);
				if (isNew) {
					// Name, address and port are taken only on first sight; later answers update
					// only status and running app.
					data = new CompanionUtilServerData(fields[1], guid, packet.getAddress().getHostAddress(), Integer.parseInt(fields[4]));
					found.put(guid, data);
				} else if (data.getStatus() == status && String.valueOf(titleId).equals(String.valueOf(data.getRunningAppTitleId()))) {
					// Status and title are unchanged, so there is no callback; String.valueOf lets
					// two null title ids compare equal.
					continue;
				}
				data.setStatus(status);
				data.setRunningAppTitleId(titleId);
				data.setRunningAppName(textOrNull(fields, 6));
				// The same instance goes to the callbacks each time, so receivers holding it see
				// later updates in place.
				callback(isNew ? 9 : 11, data);
			}
		} catch (IOException e) {
			// Closing the socket in stopDiscovery ends the loop here.
			CompanionUtilLogUtil.d(TAG, "discovery ended: " + e);
		}
	}

	///////////////////////////////////////////////////////
	// Session
	///////////////////////////////////////////////////////
	private boolean isSessionAlive() {
		return mLoggedIn && mSocket != null && !mSocket.isClosed();
	}

	/**
	 * Opens the session to the console unless it is open already, then sends the login.
	 */
	private void login(CompanionUtilServerData server) {
		// An open socket to the same guid is reused; otherwise the old session is closed and a new
		// one made. mSessionServerData is set whenever this thread has set mSocket.
		if (mSocket == null || mSocket.isClosed() || !server.getGuid().equals(mSessionServerData.getGuid())) {
			closeSession();
			try {
				final Socket socket = new Socket();
				// Blocks mSender for up to 10 s, so queued writes wait behind the connect.
				socket.connect(new InetSocketAddress(server.getIpAddress(), server.getPort()), 10000);
				mSocket = socket;
				mSessionServerData = server;
				// The receiver thread is tied to this socket object, which it later compares with
				// mSocket.
				new Thread("CompanionUtilSession") {
					@Override
					public void run() {
						receive(socket);
					}
				}.start();
			} catch (IOException e) {
				CompanionUtilLogUtil.e(TAG, "login " + e);
				// A failed connect reaches the callbacks as a login result with code 2051, and no
				// login is sent.
				callback(0, new CompanionUtilPacketLoginResult(2051, 0));
				return;
			}
		}
		// Written directly because this already runs on mSender, so the login precedes every write
		// queued after command 3.
		write(ID_LOGIN, loginBody());
	}

	private byte[] loginBody() {
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		// Four lines: online id, application info text, PIN and passcode. The same body serves the
		// first login and command 20.
		String text = CompanionUtilStoreToken.getInstance().getOnlineId() + "\n"
				+ CompanionUtilStoreAplicationInfo.getInstance().toLoginText() + "\n"
				+ account.getPinCode() + "\n" + account.getPassCode();
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Ends the session with the console, as CompanionUtilManager.disconnect asks.
	 */
	synchronized void closeSession() {
		// Reset first, so commands 0, 10 and 24 treat the session as gone even before the socket
		// closes.
		mLoggedIn = false;
		mBootPending = false;
		mRunningTitleId = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				CompanionUtilLogUtil.e(TAG, "closeSession " + e);
			}
			mSocket = null;
		}
	}

	private void send(final int id, final byte[] body) {
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				write(id, body);
			}
		});
	}

	private void write(int id, byte[] body) {
		// Read once, so a concurrent closeSession can't swap the socket mid-write; writing to a
		// closed socket only logs the IOException.
		Socket socket = mSocket;
		if (socket == null) {
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			// The length counts the 8 header bytes, so a 4-byte body goes out as length 12, the
			// id, then the body.
			out.write(ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(8 + body.length).putInt(id).put(body).array());
			out.flush();
		} catch (IOException e) {
			CompanionUtilLogUtil.e(TAG, "write " + e);
		}
	}

	/**
	 * Reads the console's packets until the session ends; the console ending it is callback 8.
	 */
	private void receive(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] header = new byte[8];
				in.readFully(header);
				ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				// The body length is the packet length minus the header; length 20 leaves 12 body
				// bytes.
				byte[] body = new byte[buffer.getInt(0) - 8];
				in.readFully(body);
				int id = buffer.getInt(4);
				if (id == ID_LOGIN_RESULT) {
					// The first int is the result; on 0, the first line of the rest is the running
					// title id.
					int result = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
					if (result == 0) {
						mRunningTitleId = textOrNull(new String(body, 4, body.length - 4, StandardCharsets.UTF_8).split("\n"), 0);
						mLoggedIn = true;
					}
					callback(0, new CompanionUtilPacketLoginResult(result, 0));
				} else if (id == ID_BOOT_RESULT && mBootPending) {
					CompanionUtilPacketBootResult2 result = new CompanionUtilPacketBootResult2(body);
					// Results 0 and 10 both mean started, so the running title follows the boot.
					if (result.getResult() == 0 || result.getResult() == 10) {
						mRunningTitleId = result.getBootTitleId();
					}
					callback(13, result);
				}
			}
		} catch (IOException e) {
			CompanionUtilLogUtil.d(TAG, "session ended: " + e);
		}
		synchronized (this) {
			// A closeSession or a new login has already replaced this socket, so its end is not
			// reported.
			if (socket != mSocket) {
				return;
			}
			closeSession();
		}
		// Only the console dropping the current session reaches this callback 8.
		callback(8, null);
	}
}
