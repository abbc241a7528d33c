/*
 * Manages one TCP connection to a game server at the given address on a fixed port. connect() runs
 * under the object's lock and makes at most one connection attempt per instance. That attempt
 * retries with new sockets until one connects or 30 seconds pass. Later calls only report whether
 * that first attempt left a socket behind. read and write go through streams saved on success.
 * When there are no streams, read returns -1 and write does nothing, and both swallow
 * IOExceptions. isAlive and close inspect or close the saved socket.
 */
package com.ralverio.sample.companionutil.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 接続処理は一度だけ行われ、以降のconnectは最初の接続結果を返す。
 * 
 * 未接続時のreadは-1を返し、writeは何もしない。
 * 
 *
 */
public class GameSocketManager {
	/** Logger のタグ */
	private static final String TAG = "GameSocketManager";
	/** サーバーのポート番号 */
	private static final int SOCKET_SERVER_PORT = 12000;
	/** サーバーとの接続リトライのタイムアウト値(秒) */
	private static final int SOCKET_CONNECT_TIMEOUT = 30;
	/** ソケット */
	private Socket mSocket = null;
	/** connectがすでに呼ばれているかのチェック用 */
	private boolean isConnectCalled = false;
	/** サーバーのIPアドレス */
	private String mAddress;
	/** サーバーとの接続ポート */
	private int mPort;
	/** Inputstream */
	private InputStream mInputStream = null;
	/** Outputstream */
	private OutputStream mOutputStream = null;

	/**
	 * コンストラクタ
	 */
	GameSocketManager(String address) {
		LogUtil.d(TAG, "GameSocketManager create");
		mAddress = address;
		mPort = SOCKET_SERVER_PORT;
		isConnectCalled = false;
	}

	/**
	 * サーバーへ接続する<br>
	 * 接続リトライは30秒間行う<br>
	 * 
	 * @return boolean true:接続成功/既に接続済み false:接続失敗
	 */
	boolean connect() {
		// Stays false unless this call connects, or an earlier call left mSocket set.
		boolean result = false;
		synchronized (this) {
			if (isConnectCalled == false) {
				// Set before trying, so even a failed attempt is final: later calls take the else
				// branch and return false because mSocket was nulled.
				isConnectCalled = true;
				LogUtil.d(TAG, "GameSocketManager connect start");
				InetSocketAddress endPoint = new InetSocketAddress(mAddress, mPort);
				long startTime = System.currentTimeMillis();
				while (true) {
					try {
						LogUtil.d(TAG, "socket.connect start");
						// A new Socket is made on each try, so mSocket is always the last attempt,
						// which is the one closed when retrying stops.
						mSocket = new Socket();
						// Each try can block up to 5000 ms, and the 30 s window is only checked
						// between tries. A try that starts at 29.9 s may end near 34.9 s.
						mSocket.connect(endPoint, 5000);
						LogUtil.d(TAG, "socket.connect done");
						mInputStream = mSocket.getInputStream();
						mOutputStream = mSocket.getOutputStream();
						result = true;
						break;
					} catch (IOException e) {
						// Example: a failure 12000 ms after start sleeps 1 ms and tries again,
						// while a failure at 30000 ms or later falls through to close. An
						// interrupt during the sleep also falls through and ends retrying.
						if (System.currentTimeMillis() - startTime < SOCKET_CONNECT_TIMEOUT * 1000) {
							try {
								LogUtil.d(TAG, "socket.connect retry");
								Thread.sleep(1);
								continue;
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						LogUtil.d(TAG, "can not connect socket");
						try {
							mSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Clearing the field is what makes later connect calls return false and
						// isAlive report no socket.
						mSocket = null;
						break;
					}
				}
			} else {
				if (mSocket == null) {
					LogUtil.d(TAG, "GameSocketManager connect already called result = false");
				} else {
					LogUtil.d(TAG, "GameSocketManager connect already called result = true");
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * read呼び出し<br>
	 * 
	 * @param readBuffer
	 * @return 受信したデータサイズ(エラーの場合は-1)
	 */
	public int read(byte[] readBuffer) {
		// -1 covers three cases: no stream, an IOException, and end of stream from
		// InputStream.read. An empty buffer yields 0.
		int read_size = -1;
		if (mInputStream != null) {
			try {
				read_size = mInputStream.read(readBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return read_size;
	}

	/**
	 * write呼び出し<br>
	 * 
	 * @param packet
	 */
	public void write(byte[] packet) {
		// With no stream or on an IOException the packet is dropped, and the caller gets no
		// signal.
		if (mOutputStream != null) {
			try {
				mOutputStream.write(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接続が維持されているかのチェック
	 * 
	 * @return true:接続維持 false:接続なし
	 */
	boolean isAlive() {
		LogUtil.d(TAG, "GameSocketManager isAlive");
		boolean result = false;
		if (mSocket == null) {
			LogUtil.d(TAG, "isSocketAlive socket null");
		} else if (mSocket.isClosed()) {
			LogUtil.d(TAG, "isSocketAlive socket closed");
		} else if (mSocket.isConnected()) {
			LogUtil.d(TAG, "isSocketAlive connected");
			result = true;
		} else {
			LogUtil.d(TAG, "isSocketAlive not connected");
		}
		return result;
	}

	/**
	 * isConnectCalled stays true, so connect on this instance will not open a new socket.
	 * Afterwards isAlive reports the socket as closed.
	 */
	void close() {
		LogUtil.d(TAG, "GameSocketManager close");
		try {
			if (mSocket != null) {
				mSocket.close();
				LogUtil.d(TAG, "### soket close. ### ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
