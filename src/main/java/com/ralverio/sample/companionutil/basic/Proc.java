package com.ralverio.sample.companionutil.basic;

import android.os.Handler;

import java.util.ArrayList;

/**
 * プロシージャ抽象クラス
 *
 */
abstract class Proc {
	/**
	 * 処理状態
	 */
	protected int mState;

	/**
	 * スレッドフラグ
	 */
	protected Boolean mStopThreadFlag;

	/**
	 * Game用ソケット
	 */
	protected GameSocketManager mGameSocketManager;

	/**
	 * プロシージャリスト
	 */
	protected ArrayList<Proc> mProcList;

	/**
	 * Activity Handler
	 */
	protected Handler mHandler;

	/**
	 * Constructor
	 * @param handler メッセージ通知受信ハンドラ
	 */
	Proc(Handler handler) {
		// ProcGame drops every received packet while this handler is null.
		mHandler = handler;
	}

	/**
	 * プロシージャリストを取得する
	 * @return プロシージャリスト
	 */
	public ArrayList<Proc> getProcList() {
		return mProcList;
	}

	/**
	 * プロシージャリストを設定する
	 * @param procList プロシージャリスト
	 */
	public void setProcList(ArrayList<Proc> procList) {
		// The list is held by reference, not copied.
		mProcList = procList;
	}

	/**
	 * スレッドフラグを設定する
	 * @param stopThreadFlag スレッドフラグ
	 */
	public void setStopThreadFlg(Boolean stopThreadFlag) {
		mStopThreadFlag = stopThreadFlag;
	}

	/**
	 * 現在の状態を取得する
	 * @return 状態
	 */
	public int getState() {
		return mState;
	}

	/**
	 * 現在の状態を設定する
	 * @param State 状態
	 */
	public void setState(int State) {
		mState = State;
	}

	/**
	 * Gameのgame用ソケットを設定する
	 * @param gameSocketManager game用ソケット
	 */
	public void setSocketManager(GameSocketManager gameSocketManager) {
		// This must be set before ProcGame handles any command, because every request is written
		// straight to this manager.
		mGameSocketManager = gameSocketManager;
	}

	/**
	 * パケット受信処理を行う
	 * @param packet 受信したパケットデータ
	 */
	abstract void procPacket(Packet packet);

	/**
	 * コマンド通知を受けた際の処理を行う
	 * @param cmdID   コマンドID
	 * @param object  コマンドにより設定されるオブジェクト情報
	 */
	abstract void procComand(int cmdID, Object object);
}
