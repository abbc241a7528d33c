package com.ralverio.untildawn;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * [DESC]
 * 受け取ったデータの処理を実行するハンドラです。
 */
public abstract class ReceiveHandler extends Handler {

    // アクティビティの弱参照
    protected final WeakReference<Activity> mActivity;

    /**
     * [OVERVIEW]
     * インスタンスを生成します。
     *
     * @param  activity 弱参照で保持するアクティビティ
     */
    public ReceiveHandler(Activity activity) {
        // A weak reference lets the activity be collected while messages are pending, so
        // subclasses must allow mActivity.get() to return null.
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * [OVERVIEW]
     * 受け取ったメッセージを処理します。
     *
     * @param message 受け取ったメッセージ
     */
    @Override
    public abstract void handleMessage(Message message);

}
