package com.ralverio.untildawn;

import android.os.Handler;

import java.util.ArrayList;

/**
 * [DESC]
 * スレッド処理プロセスの基底クラスです。
 */
abstract class Proc {
    // クライアントソケットオブジェクト
    protected GameSocketManager mGameSocketManager;
    // スレッド停止フラグ
    protected Boolean mStopThreadFlag;
    // レシーブハンドラー
    protected Handler mHandler;
    // スレッド処理中ステータス
    protected int mState;
    // プロセスリスト
    protected ArrayList<Proc> mProcList;

    /**
     * [OVERVIEW]
     * インスタンスを生成します。
     *
     * @param handler 待ち受けに使用するハンドラ
     */
    Proc(Handler handler) {
        // Only the handler is set here. The socket manager and process list stay null, and the
        // state stays 0, until their setters are called.
        mHandler = handler;
    }

    /**
     * [OVERVIEW]
     * プロセスリストを取得します。
     *
     * @return プロセスリスト
     */
    public ArrayList<Proc> getProcList() {
        return mProcList;
    }

    /**
     * [OVERVIEW]
     * プロセスリストを設定します。
     *
     * @param procList 設定するプロセスリスト
     */
    public void setProcList(ArrayList<Proc> procList) {
        mProcList = procList;
    }

    /**
     * [OVERVIEW]
     * スレッド停止フラグを設定します。
     *
     * @param isStop 設定するスレッド停止フラグ
     */
    public void setStopThreadFlg(Boolean isStop) {
        // The flag is a boxed Boolean, so it is null until this is called.
        mStopThreadFlag = isStop;
    }

    /**
     * [OVERVIEW]
     * スレッドステータスを取得します。
     *
     * @return ステータス
     */
    public int getState() {
        return mState;
    }

    /**
     * [OVERVIEW]
     * スレッドステータスを設定します。
     *
     * @param state 設定するステータス値
     */
    public void setState(int state) {
        mState = state;
    }

    /**
     * [OVERVIEW]
     * クライアントソケットオブジェクトを設定します。
     *
     * @param socketManager 設定するクライアントソケットオブジェクト
     */
    public void setSocketManager(GameSocketManager socketManager) {
        // ProcGame.procComand writes through this, so it must be set before any command is
        // processed.
        mGameSocketManager = socketManager;
    }

    /**
     * procComand sends outgoing packets for a command code, and procPacket handles packets that
     * have been received.
     */
    abstract void procComand(int command, Object object);
    abstract void procPacket(Packet packet);

}
