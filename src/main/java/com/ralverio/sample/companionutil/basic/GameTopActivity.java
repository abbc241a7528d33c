/*
 * Top screen that drives a CompanionUtilManager through request/result round trips. onCreate
 * builds the manager, sets its broadcast address and binds its service with a message handler.
 * Outcomes come back through onActivityResult, keyed by request code, and are decoded with
 * getResult. A successful bind triggers setting client initial info. A connect-and-start result
 * refreshes the online ID label and, on RESULT_OK, opens GamePlayActivity with the server IP.
 * onDestroy disconnects, then unbinds, and a handler message can clear the label.
 */
package com.ralverio.sample.companionutil.basic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;

import java.util.ArrayList;

public class GameTopActivity extends Activity {

	private static final String TAG = "GameTopActivity";

	/**
	 * onActivityResult dispatches on these codes; a request code matching none of them falls
	 * through the switch with no action.
	 */
	private static final int REQUEST_CONNECT_AND_START_GAME = 0x01FF;
	private static final int REQUEST_DISCONNECT = 0x0201;
	private static final int REQUEST_BIND_SERVICE = 0x0202;
	private static final int REQUEST_UNBIND_SERVICE = 0x0203;
	private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 0x0205;

	private static final int REQUEST_CODE_OFFSET = 0x00FF;

	/**
	 * Handed to the manager in setInitialInfo once the service bind reports RESULT_OK.
	 */
	protected static final String CLIENT_ID = "YOUR_CLIENT_ID";
	protected static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/**
	 * The only title placed in the list sent by onClickButtonConnectAndStartGame.
	 */
	protected static final String GAME_TITLE_ID = "NPXS29001_00";

	private CompanionUtilManager mCompanionManager;
	private MyHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_game_top);

		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		// This assigns a static field, so the address is set on the CompanionUtilManager class
		// rather than only on this activity's instance.
		CompanionUtilManager.mBroadCastAddress = CompanionUtilManager.getWifiBroadcastAddress(this);

		mHandler = new MyHandler(this);

		// The bind outcome arrives later in onActivityResult under REQUEST_BIND_SERVICE, where
		// initial info is set.
		mCompanionManager.bindService(this, mHandler);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/*
		 * 以下、終了時処理
		 */
		terminate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_actions, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = new Intent(this, GameSettingsActivity.class);
		startActivity(intent);
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CONNECT_AND_START_GAME:
			// getResult returns a different type per request code: server data here, Integer for
			// bind, unbind and disconnect, and sign-in data for the sign-in case. A cast that does
			// not match the returned type throws ClassCastException.
			CompanionUtilServerData serverData = (CompanionUtilServerData) mCompanionManager
					.getResult(requestCode, resultCode, data);
			LogUtil.d(TAG, "REQUEST_CONNECT_AND_START_GAME:" + serverData);

			TextView onlineId = (TextView) findViewById(R.id.text_onlind_id);
			// The label is refreshed whatever the connect outcome, so a failed attempt still shows
			// or clears the sign-in state.
			if (mCompanionManager.isSignin() == true) {
				onlineId.setText("OnlineID:" + mCompanionManager.getOnlineId());
			} else {
				onlineId.setText("");
			}

			// Error RESULT_OK opens the play screen and passes the server IP under the "address"
			// extra. Error RESULT_CANCELED is only logged, and other values do nothing.
			if (serverData.getError() == RESULT_OK) {
				Intent intent = new Intent(this, GamePlayActivity.class);
				intent.putExtra(GamePlayActivity.KEY_DEVICE_ADDRESS, serverData.getIpAddress());
				startActivity(intent);
			} else if (serverData.getError() == RESULT_CANCELED) {
				LogUtil.d(TAG, "REQUEST_CONNECT_AND_START_GAME cancelled?");
			}
			break;
		case REQUEST_DISCONNECT:
			Integer disconnectResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			// Disconnect results are only logged.
			LogUtil.d(TAG, "REQUEST_DISCONNECT:" + disconnectResult.intValue());
			break;
		case REQUEST_BIND_SERVICE:
			Integer bindServiceResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			LogUtil.d(TAG, "REQUEST_BIND_SERVICE:" + bindServiceResult.intValue());

			/*
			 * アプリケーション起動時に一回だけ行なわれる必要がある
			 */
			if (bindServiceResult.intValue() == RESULT_OK) {
				try {
					CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
					initialInfo.setClientId(CLIENT_ID);
					initialInfo.setClientSecret(CLIENT_SECRET);

					/*
					 * サーバーの選択
					 */
					initialInfo.setServer(0);

					mCompanionManager.setInitialInfo(initialInfo);

				} catch (CompanionUtilInitialInfoException e) {
					LogUtil.d(TAG, "setInitailInfo() already called");
				} catch (CompanionUtilException e) {
					LogUtil.e(TAG, "setInitialInfo() error: " + e.getMessage());
				}
			}
			break;
		case REQUEST_UNBIND_SERVICE:
			Integer unbindServiceResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			LogUtil.d(TAG, "REQUEST_UNBIND_SERVICE:" + unbindServiceResult.intValue());
			break;
		case REQUEST_SIGNIN_AS_ANOTHER_USER:
			CompanionUtilSigninData signinData = (CompanionUtilSigninData) mCompanionManager.getResult(requestCode,
					resultCode, data);
			// Same label update as the connect case, so both flows leave the label matching the
			// current sign-in state.
			TextView onlineId2 = (TextView) findViewById(R.id.text_onlind_id);
			if (mCompanionManager.isSignin() == true) {
				onlineId2.setText("OnlineID:" + mCompanionManager.getOnlineId());
			} else {
				onlineId2.setText("");
			}

			signinData.getError();
			break;
		}
	}

	/**
	 * Connectボタン押下時
	 * 
	 * @param v
	 */
	public void onClickButtonConnectAndStartGame(View v) {
		/*
		 * 起動したいゲームの数に合わせて、titleIdListに登録する
		 */
		ArrayList<String> titleIdList = new ArrayList<String>();
		// One entry per title to start; here the list holds a single title.
		titleIdList.add(GAME_TITLE_ID);
		mCompanionManager.connectAndStartGame(titleIdList);
	}

	/**
	 * Use Another Accountボタン押下時
	 * 
	 * @param v
	 */
	public void onClickButtonUseAnotherAccount(View v) {
		try {
			// A CompanionUtilException is dropped without logging. The sign-in outcome is handled
			// in onActivityResult under REQUEST_SIGNIN_AS_ANOTHER_USER.
			mCompanionManager.signinAsAnotherUser();
		} catch (CompanionUtilException e) {
		}
	}

	/**
	 * Startボタン押下時
	 * 
	 * @param v
	 */
	public void onClickButtonStartDiscovery(View v) {
		// Opens the discovery screen directly, outside the manager's request/result flow.
		Intent intent = new Intent(this, GameDiscovery.class);
		startActivity(intent);
	}

	/**
	 * サインインアカウントの更新通知を受けた時に行う処理
	 */
	private void onSigninAccountUpdated() {
		TextView onlineId = (TextView) findViewById(R.id.text_onlind_id);
		// The label stays empty until the next connect or sign-in result sets it again.
		onlineId.setText("");
	}

	private void terminate() {

		// Separate try blocks make unbindService run even when disconnect throws.
		try {
			mCompanionManager.disconnect();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}

		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A static nested class reaches the activity only through mActivity.get(). Messages that
	 * arrive when that yields null are dropped.
	 */
	private static class MyHandler extends ReceiveHandler {
		public MyHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GameTopActivity activity = (GameTopActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Only message 514 is acted on; all other values are ignored.
				case 514:
					activity.onSigninAccountUpdated();
					break;
				}
			}
		}
	}
}
