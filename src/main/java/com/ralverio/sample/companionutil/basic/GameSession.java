/*
 * Runs the client side of a game connection on two threads that share a socket manager, a ProcGame
 * built with the caller's Handler, and a queue of at most 30 packets. The receive thread connects,
 * splits the byte stream into length-prefixed packets, builds the server-to-client types it knows
 * and queues them. The send thread connects, issues the connect request, then takes each queued
 * packet and hands it to the ProcGame. startGetUserCount and stopGetUserCount run a second pair
 * built the same way around a game info request. connect must precede disconnect, and
 * startGetUserCount must precede stopGetUserCount, because each stop method uses the threads its
 * start method created.
 */
package com.ralverio.sample.companionutil.basic;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class GameSession {

	/*********************************************************
	 * Define
	 *********************************************************/
	// TAG
	private static final String TAG = "GameSession";

	//ゲームソケットマネージャークラス
	private GameSocketManager mGameSocketManager = null;

	//キュー
	private LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>(30);

	//スレッド停止用フラグ
	private volatile Boolean mStopThreadFlg = false;

	//送信スレッド
	private SendThread mSendThread = null;
	//スレッド
	private DispacherThread mDispacherThread = null;

	//送信スレッド２
	private SendThread2nd mSendThread2nd = null;
	//スレッド２
	private DispacherThread2nd mDispacherThread2nd = null;

	//プロシージャクラス
	private Proc mProc;

	/*********************************************************
	 * Method
	 *********************************************************/
	/** コンストラクタ */
	public GameSession(String address, Handler handler) {
		mGameSocketManager = new GameSocketManager(address);
		mProc = new ProcGame(handler);

		// The Proc is handed the current stop flag and the same socket manager the threads use.
		mProc.setStopThreadFlg(mStopThreadFlg);
		mProc.setSocketManager(mGameSocketManager);
	}

	/** 接続 */
	public void connect() {
		LogUtil.d(TAG, "connect start");

		//スレッド停止用フラグをfalseに
		this.mStopThreadFlg = false;

		//スレッドを生成して起動
		mDispacherThread = new DispacherThread();
		// Both threads call mGameSocketManager.connect() when they start.
		mSendThread = new SendThread();

		mDispacherThread.start();
		mSendThread.start();
	}

	/** 切断 */
	public void disconnect() {
		LogUtil.d(TAG, "disconnect start");

		// The flag is set first so both loops stop at their next check. The disconnect command
		// goes out before the interrupts, and the interrupts then wake a send thread blocked in
		// take or a receive thread blocked in put.
		this.mStopThreadFlg = true;

		// 切断要求
		mProc.procComand(Packet.ID_CS_DISCONNECT, new PacketCSDisconnect());

		mSendThread.interrupt();
		mDispacherThread.interrupt();

		// A socket that is no longer alive is closed before the joins; close runs again after them
		// in every case.
		if (!mGameSocketManager.isAlive()) {
			mGameSocketManager.close();
		}

		try {
			mSendThread.join();
			mDispacherThread.join();
		} catch (InterruptedException e) {
			// If the calling thread is interrupted the wait ends early, and the socket is still
			// closed below.
			LogUtil.d(TAG, "disconnect InterruptedException = " + e.getMessage());
		}

		mGameSocketManager.close();

		LogUtil.d(TAG, "disconnect end");
	}

	/** 接続状態を取得 */
	public int getState() {
		return mProc.getState();
	}

	/** ゲーム送信 */
	public void send(Packet packet) {
		// Outgoing packets bypass the queue and go straight to the Proc as a command keyed by
		// their own ID; the queue carries only received packets.
		mProc.procComand(packet.getID(), packet);
	}

	/**
	 * 通信が生きているかの判定
	 */
	public boolean isSocketAlive()
	{
		return mGameSocketManager.isAlive();
	}

	/**
	 * ゲーム情報取得を開始
	 */
	public void startGetUserCount()
	{
		LogUtil.d(TAG, "startGetUserCount start");

		//スレッド停止用フラグをfalseに
		this.mStopThreadFlg = false;

		//スレッドを生成して起動
		mDispacherThread2nd = new DispacherThread2nd();
		mSendThread2nd = new SendThread2nd();

		mDispacherThread2nd.start();
		mSendThread2nd.start();
	}

	/**
	 * ゲーム情報取得を停止
	 */
	public void stopGetUserCount()
	{
		LogUtil.d(TAG, "stopGetUserCount start");

		// Stops the second pair the same way disconnect stops the first, but without sending a
		// disconnect command.
		this.mStopThreadFlg = true;

		mSendThread2nd.interrupt();
		mDispacherThread2nd.interrupt();

		if (!mGameSocketManager.isAlive()) {
			mGameSocketManager.close();
		}

		try {
			mSendThread2nd.join();
			mDispacherThread2nd.join();
		} catch (InterruptedException e) {
			LogUtil.d(TAG, "stopGetUserCount InterruptedException = " + e.getMessage());
		}

		mGameSocketManager.close();

		LogUtil.d(TAG, "stopGetUserCount end");
	}

	/*********************************************************/
	/**
	 * 通信受信スレッド
	 */
	private class DispacherThread extends Thread {
		// スレッド実行
		@Override
		public void run() {
			LogUtil.d(TAG, "start DispacherThread");

			//read用バッファ
			byte[] recvBuffer = new byte[4096];
			// What the last read left of a packet, then the new bytes; grows for a long packet.
			byte[] readBuffer = new byte[4096];
			// kept counts the bytes at the front of readBuffer that earlier reads left over
			// without forming a whole packet.
			int kept = 0;
			//読み込んだByte数
			int bytes;
			//byteBufferキャスト用
			ByteBuffer byteBuffer;

			// 接続
			boolean connectResult = mGameSocketManager.connect();
			// On a failed connect the failure is reported to the Proc as a PacketSCConnectDone of
			// -1, and the flag ends the loop before any read.
			if (!connectResult) {
				mProc.procPacket(new PacketSCConnectDone(-1));
				mStopThreadFlg = true;
			}
			while (true) {
				// スレッド ストップチェック
				if (mStopThreadFlg) {
					break;
				}
				try {
					bytes = mGameSocketManager.read(recvBuffer);
					System.out.println("Recv: packet any");

					// 受信結果をチェック
					if (bytes == -1) {
						// 期待外受信の場合でのScoketクローズ
						mGameSocketManager.close();
						// Setting the flag and interrupting the send thread wakes it from take, so
						// it leaves its loop and closes the socket as well.
						mStopThreadFlg = true;
						mSendThread.interrupt();
						break;
					}
					// New bytes are appended after the kept ones, and readBuffer grows to exactly
					// kept + bytes when they would not fit. After this, bytes is the total
					// available and kept equals it, so fewer than 8 bytes are simply held for the
					// next read.
					if (kept + bytes > readBuffer.length) {
						readBuffer = Arrays.copyOf(readBuffer, kept + bytes);
					}
					System.arraycopy(recvBuffer, 0, readBuffer, kept, bytes);
					bytes += kept;
					kept = bytes;

					// Every packet starts with an 8-byte header: a little-endian int total size at
					// offset 0 and the packet ID at offset 4. For example, 20 bytes may hold a
					// 12-byte packet and the first 8 bytes of a 16-byte one. The first packet is
					// parsed and readCount becomes 12. The second's size of 16 exceeds the 8 bytes
					// left, so the loop stops and kept becomes 8. A next read of 8 bytes brings
					// the total to 16 and completes it.
					if (bytes >= 8){
						kept = 0;
						// キューに登録
						int readCount = 0;
						while(bytes - readCount >= 8){
							//読み取りByte数読み込み
							byteBuffer = ByteBuffer.wrap(readBuffer,
									readCount, 4);
							//エンディアン変換
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							//パケット全体サイズ読み込み
							int packetByte = byteBuffer.getInt();
							// A size below the header length ends parsing of this buffer and
							// drops the rest; one larger than the bytes left in this read waits
							// for the next read, which is joined to it.
							if (packetByte < 8) {
								LogUtil.d(TAG, "Recv: invalid packet size:" + packetByte);
								readCount = bytes;
								break;
							}
							if (packetByte > bytes - readCount) {
								break;
							}
							// The packet is copied into its own array, so the ByteBuffer given to
							// its constructor holds just this packet, starting at offset 0.
							byte[] tmp= new byte[packetByte];
							System.arraycopy(readBuffer, readCount, tmp, 0, packetByte);
							byteBuffer = ByteBuffer.wrap(tmp, 0, packetByte);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

							// ID
							int packetID = byteBuffer.getInt(4);
							LogUtil.d(TAG, "Recv: packet id:" + packetID);
							// PacketIDに従い処理を実施する
							Packet packet = null;
							// An ID not listed leaves packet null and is skipped, but readCount
							// still advances past its bytes.
							switch(packetID){
							case Packet.ID_SC_CONNECT_DONE:	// 接続完了応答
								packet = new PacketSCConnectDone(byteBuffer);
								break;
							case Packet.ID_SC_GAME_START:	// ゲーム開始通知
								packet = new PacketSCGameStart(byteBuffer);
								break;
							case Packet.ID_SC_GAME_END:	// ゲーム終了通知
								packet = new PacketSCGameEnd(byteBuffer);
								break;
							case Packet.ID_SC_UPDATE_USER_INFO:	// ユーザー情報更新
								packet = new PacketSCUpdateUserInfo(byteBuffer);
								break;
							}
							if (packet != null) {
								// put blocks while the queue holds 30 packets, until the send
								// thread takes one.
								mQueue.put(packet);
							}
							readCount += packetByte;
						}
						// A packet that this read cut short moves to the front for the next read.
						kept = bytes - readCount;
						System.arraycopy(readBuffer, readCount, readBuffer, 0, kept);
					}

				} catch (InterruptedException e) {
					// Exceptions, including an interrupted put, are logged and the loop goes on;
					// only the stop flag ends it.
					LogUtil.d(TAG, "DispacherThread InterruptedException = " + e + "[" + e.getMessage() + "]");
				} catch (Exception e) {
					LogUtil.d(TAG, "DispacherThread Exception = " + e + "[" + e.getMessage() + "]");
				}
			}
		}
	}

	/**
	 * 通信送信スレッド
	 */
	private class SendThread extends Thread{
		// スレッド実行
		@Override
		public void run() {
			LogUtil.d(TAG, "run start");
			// The connect request goes through the Proc right after connecting. After that, each
			// received packet is passed to procPacket in arrival order until the flag is set or
			// take is interrupted.
			try {
				//サーバとの接続
				mGameSocketManager.connect();
				//ゲーム接続依頼
				mProc.procComand(Packet.ID_CS_CONNECT,
						new PacketCSConnect((short)1, (short)0));

				//ストップフラグチェック
				while(!mStopThreadFlg) {
					//take
					Packet packet = mQueue.take();
					LogUtil.d(TAG, "packet take id[" + packet.getID() + "]");

					//処理実行
					mProc.procPacket(packet);
				}
			} catch (InterruptedException e) {
				LogUtil.d(TAG, "SendThread InterruptedException = " + e.getMessage());
			} catch (Exception e) {
				// Any other failure is reported to the Proc as a PacketSCConnectDone of -1, the
				// same result the receive thread gives for a failed connect; in every case the
				// socket is closed when the thread ends.
				LogUtil.d(TAG, "SendThread Exception = " + e.getMessage());
				// 処理実行
				mProc.procPacket(new PacketSCConnectDone(-1));
			}

			// ゲームサーバとの接続を切断
			mGameSocketManager.close();
		}
	}

	/*********************************************************/
	/**
	 * 通信受信スレッド(第２)
	 */
	private class DispacherThread2nd extends Thread {
		// スレッド実行
		@Override
		public void run() {
			// Uses the same framing as DispacherThread, but only ID_SC_GAME_INFO_RESULT is built,
			// and a -1 read interrupts SendThread2nd.
			LogUtil.d(TAG, "start DispacherThread2nd");

			//read用バッファ
			byte[] recvBuffer = new byte[4096];
			// What the last read left of a packet, then the new bytes; grows for a long packet.
			byte[] readBuffer = new byte[4096];
			int kept = 0;
			//読み込んだByte数
			int bytes;
			//byteBufferキャスト用
			ByteBuffer byteBuffer;

			// 接続
			boolean connectResult = mGameSocketManager.connect();
			if (!connectResult) {
				mProc.procPacket(new PacketSCConnectDone(-1));
				mStopThreadFlg = true;
			}
			while (true) {
				// スレッド ストップチェック
				if (mStopThreadFlg) {
					break;
				}
				try {
					bytes = mGameSocketManager.read(recvBuffer);
					System.out.println("Recv: packet any");

					// 受信結果をチェック
					if (bytes == -1) {
						// 期待外受信の場合でのScoketクローズ
						mGameSocketManager.close();
						mStopThreadFlg = true;
						mSendThread2nd.interrupt();
						break;
					}
					if (kept + bytes > readBuffer.length) {
						readBuffer = Arrays.copyOf(readBuffer, kept + bytes);
					}
					System.arraycopy(recvBuffer, 0, readBuffer, kept, bytes);
					bytes += kept;
					kept = bytes;

					if (bytes >= 8){
						kept = 0;
						// キューに登録
						int readCount = 0;
						while(bytes - readCount >= 8){
							//読み取りByte数読み込み
							byteBuffer = ByteBuffer.wrap(readBuffer,
									readCount, 4);
							//エンディアン変換
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							//パケット全体サイズ読み込み
							int packetByte = byteBuffer.getInt();
							// A size under 8 drops the rest of the buffer, and a packet longer
							// than what is left waits for the next read, as in DispacherThread.
							if (packetByte < 8) {
								LogUtil.d(TAG, "Recv: invalid packet size:" + packetByte);
								readCount = bytes;
								break;
							}
							if (packetByte > bytes - readCount) {
								break;
							}
							byte[] tmp= new byte[packetByte];
							System.arraycopy(readBuffer, readCount, tmp, 0, packetByte);
							byteBuffer = ByteBuffer.wrap(tmp, 0, packetByte);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

							// ID
							int packetID = byteBuffer.getInt(4);
							LogUtil.d(TAG, "Recv: packet id:" + packetID);
							// PacketIDに従い処理を実施する
							Packet packet = null;
							switch(packetID){
							case Packet.ID_SC_GAME_INFO_RESULT:	// ゲーム情報返信
								packet = new PacketSCGameInfoResult(byteBuffer);
								break;
							}
							if (packet != null) {
								mQueue.put(packet);
							}
							readCount += packetByte;
						}
						// A packet that this read cut short moves to the front for the next read.
						kept = bytes - readCount;
						System.arraycopy(readBuffer, readCount, readBuffer, 0, kept);
					}

				} catch (InterruptedException e) {
					LogUtil.d(TAG, "DispacherThread2nd InterruptedException = " + e + "[" + e.getMessage() + "]");
				} catch (Exception e) {
					LogUtil.d(TAG, "DispacherThread2nd Exception = " + e + "[" + e.getMessage() + "]");
				}
			}
		}
	}

	/**
	 * 通信送信スレッド(第２)
	 */
	private class SendThread2nd extends Thread{

		// スレッド実行
		@Override
		public void run() {
			// Works like SendThread, except that the first command is a game info request.
			LogUtil.d(TAG, "start SendThread2nd");

			try {
				//サーバとの接続
				mGameSocketManager.connect();
				//ゲーム情報要求
				mProc.procComand(Packet.ID_CS_GAME_INFO_REQUEST, new PacketCSGameInfoRequest());

				//ストップフラグチェック
				while(!mStopThreadFlg) {
					//take
					Packet packet = mQueue.take();
					LogUtil.d(TAG, "packet take id[" + packet.getID() + "]");

					//処理実行
					mProc.procPacket(packet);
				}
			} catch (InterruptedException e) {
				LogUtil.d(TAG, "SendThread2nd InterruptedException = " + e.getMessage());
			} catch (Exception e) {
				LogUtil.d(TAG, "SendThread2nd Exception = " + e.getMessage());
				// 処理実行
				mProc.procPacket(new PacketSCConnectDone(-1));
			}

			// ゲームサーバとの接続を切断
			mGameSocketManager.close();
		}
	}
}
