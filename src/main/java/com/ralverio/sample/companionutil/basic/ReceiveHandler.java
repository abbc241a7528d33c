/*
 * Base for message handlers that hold their Activity only weakly, so a pending message does not
 * keep a finished Activity from being collected.
 */
package com.ralverio.sample.companionutil.basic;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * サーバーからのメッセージ受信ハンドラ抽象クラス
 *
 */
public abstract class ReceiveHandler extends Handler {
	protected final WeakReference<Activity> mActivity;

	public ReceiveHandler(Activity activity) {
		super();
		mActivity = new WeakReference<Activity>(activity);
	}

	@Override
	abstract public void handleMessage(Message msg);
}
