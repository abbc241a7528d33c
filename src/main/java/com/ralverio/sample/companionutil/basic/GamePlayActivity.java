/*
 * Runs the play screen for one game server, whose address comes from the launching intent or,
 * after recreation, from the saved state. onCreate binds the companion service, and the bind
 * result comes back in onActivityResult. Only a successful bind opens a GameSession to the server.
 * Packets from that session reach GameHandler, which stores user info, redraws the screen through
 * setView and pushes the saved game settings. ManagerReceiveHandler turns a companion-side
 * disconnect into an error dialog whose buttons finish the activity, and terminate closes the
 * session, the dialog and the companion connection when the activity is finishing or destroyed.
 */
package com.ralverio.sample.companionutil.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilManager;

import java.util.ArrayList;

public class GamePlayActivity extends Activity {

	/*********************************************************
	 * Defines
	 *********************************************************/
	// Log tag.
	private static final String TAG = "GamePlayActivity";

	// Key
	protected static final String KEY_DEVICE_ADDRESS = "address";

	// CompanionUtilManagerのRequeestCodeにのオフセット
	private static final int REQUEST_CODE_OFFSET = 0x1001;
	//request code
	private static final int REQUEST_OPEN_REMOTE_OSK = 4354;
	/**
	 * REQUEST_BIND_SERVICE is the only request code onActivityResult acts on; results under any
	 * other code fall to the default branch and are ignored.
	 */
	private static final int REQUEST_BIND_SERVICE = 4356;
	private static final int REQUEST_UNBIND_SERVICE = 4357;

	//request code
	private static final int REQUEST_SETTINGS = 65537;

	/*********************************************************
	 * Variables
	 *********************************************************/
	// サーバーのIPアドレス１
	private String mServerAddress;
	// エラーダイアログ表示用のDialog
	private AlertDialog mAlertDialog;

	// CompanionUtilManagerクラス
	private CompanionUtilManager mCompanionManager;
	// ReceiveHandler for mCompanionManager
	private ManagerReceiveHandler mCompanionManagerHandler;
	// ReceiveHandler for mGameSession
	private GameHandler mGameHandler;

	// ゲームクラス
	private GameSession mGameSession;

	// ユーザ情報テーブル
	private ArrayList<GameUserInfo> mGameUserInfoList;

	/*********************************************************
	 * Methods
	 *********************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity takes the address it stored in onSaveInstanceState, so it
		// reconnects to the same server it had before.
		if (savedInstanceState != null) {
			mServerAddress = savedInstanceState.getString(KEY_DEVICE_ADDRESS);
		} else {
			// Get the message from the intent
			Intent intent = getIntent();
			mServerAddress = intent.getStringExtra(KEY_DEVICE_ADDRESS);
		}

		// The manager is built with REQUEST_CODE_OFFSET and bound at once, but nothing connects to
		// the game until the bind result arrives in onActivityResult under REQUEST_BIND_SERVICE.
		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		mCompanionManagerHandler = new ManagerReceiveHandler(this);
		mCompanionManager.bindService(this, mCompanionManagerHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleanup runs here only when the activity is finishing, so a pause for another screen
		// such as GameSettingsActivity keeps the session open; onDestroy runs terminate again, and
		// that pass finds the session and dialog fields already null.
		if(isFinishing()){
			terminate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		terminate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putString(KEY_DEVICE_ADDRESS, mServerAddress);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen is redrawn from the session state and the settings are resent on every
		// resume, which is how changes made in GameSettingsActivity reach the server; with no
		// session yet, both calls do nothing.
		setView();
		sendGameSettings();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		// Create Options menu (on ActionBar)
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.menu_actions, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		//Open settings activity.
		Intent intent = new Intent(this, GameSettingsActivity.class);
		// Every menu item opens settings; REQUEST_SETTINGS has no case in onActivityResult, so the
		// new values are sent by sendGameSettings when onResume runs on return.
		startActivityForResult(intent, REQUEST_SETTINGS);
		return true;
	}

	/**
	 * Callback method executed when clicking the remote OSK, starts the process of connecting the RemoteOsk
	 */
	public void onImageRemoteKeyboadClick(View v) {
		//Start RemoteOsk
		mCompanionManager.openRemoteOsk();
	}

	/**
	 * Called at times of press 'Back' feature
	 */
	@Override
	public void onBackPressed() {
		// super finishes the activity; disconnecting here stops the session before onPause reaches
		// terminate, which then sees a null session and skips it.
		super.onBackPressed();

		//Game end.
		disconnectGame();
	}

	/**
	 * Callback method executed when returning from the companion service, handles the bind result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		LogUtil.i(TAG, "onActivityResult:[" + requestCode + "] resultCode:[" + resultCode + "]");

		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
		case REQUEST_BIND_SERVICE:
			// getResult turns the raw result into an Integer for this request; anything other than
			// RESULT_OK ends the activity, so a game is opened only after the service is bound.
			Integer bindServiceResult = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);

			if( bindServiceResult.intValue() == Activity.RESULT_OK ) {
				this.connectGame(mServerAddress);
			} else {
				this.finish();
			}
			break;

		default:
			break;
		}

	}

	/*********************************************************
	 * 画面
	 *********************************************************/
	/** 画面設定 */
	private synchronized void setView()
	{
		// With no session the current layout stays as it is, and a state other than the four cases
		// below also changes nothing.
		if (mGameSession != null) {
			switch ( mGameSession.getState()) {
			// Both states share the wait layout and show the connecting message.
			case ProcGame.STATE_DISCONNECT:		// 切断
			case ProcGame.STATE_CONNECTING:		// 再接続中
				// 画面
				setContentView(R.layout.layout_game_wait);

				//再接続中であることを表示
				TextView statusView = (TextView) findViewById(R.id.text_game_status);
				statusView.setText(getResources().getString(R.string.text_game_status_connecting));
				break;
			// Both connected states use the play layout; the remote OSK button shows only in
			// STATE_CONNECT and is removed from the layout (GONE) in STATE_PLAYING.
			case ProcGame.STATE_CONNECT:		// 接続済
			case ProcGame.STATE_PLAYING:		// 一時停止中
				// 画面
				setContentView(R.layout.layout_game_play);

				// RemoteOskボタン
				ImageButton openRemoteOskButton = (ImageButton)findViewById(R.id.button_remote_osk);

				// ゲーム再開の場合
				if (mGameSession.getState() == ProcGame.STATE_CONNECT) {
					// RemoteOskボタン表示
					openRemoteOskButton.setVisibility(View.VISIBLE);
				} else {
					// RemoteOskボタン非表示
					openRemoteOskButton.setVisibility(View.GONE);
				}
				// ユーザ情報セット
				if (mGameUserInfoList != null) {
					for (GameUserInfo gameUserInfo : mGameUserInfoList) {
						// Positions are zero-based while the view ids end in 1 to 4, and each id
						// is looked up by name: a user at position 0 fills UserName1, UserStatus1
						// and so on, while a user at position 4 gives 5 and gets no row.
						int positionNo = gameUserInfo.getPosisionStatus() + 1;
						// PositionNoが４以下のみ表示をする
						if (positionNo <= 4) {
							// ユーザー名
							int resId = getResources().getIdentifier("UserName" + positionNo, "id", getPackageName());
							TextView textUserName = (TextView)findViewById(resId);
							textUserName.setText(gameUserInfo.getUserName());

							// ユーザステータス
							resId = getResources().getIdentifier("UserStatus" + positionNo, "id", getPackageName());
							TextView textUserStatus = (TextView)findViewById(resId);
							// A play status outside the four known values shows the
							// text_linefeed_code string.
							switch (gameUserInfo.getPlayStatus()) {
							case GameUserInfo.PLAY_STATUS_WAITING:	// 待機中
								textUserStatus.setText(R.string.text_status_waiting);
								break;
							case GameUserInfo.PLAY_STATUS_WAITING_ME:	// 自分:待機中
								textUserStatus.setText(R.string.text_status_waiting_me);
								break;
							case GameUserInfo.PLAY_STATUS_PLAYING:	// 対戦中
								textUserStatus.setText(R.string.text_status_playing);
								break;
							case GameUserInfo.PLAY_STATUS_PLAYING_ME:	// 自分:対戦中
								textUserStatus.setText(R.string.text_status_playing_me);
								break;
							default:
								textUserStatus.setText(R.string.text_linefeed_code);
								break;
							}

							// 得点
							resId = getResources().getIdentifier("UserScore" + positionNo, "id", getPackageName());
							TextView textUserScore = (TextView)findViewById(resId);
							// Each count is shown through String.valueOf, and the same
							// lookup-by-name pattern repeats for every column.
							textUserScore.setText(String.valueOf(gameUserInfo.getScore()));

							// 総ターゲット数
							resId = getResources().getIdentifier("TotalCount" + positionNo, "id", getPackageName());
							TextView textTotalCount = (TextView)findViewById(resId);
							textTotalCount.setText(String.valueOf(gameUserInfo.getTargetTotalCount()));

							// 残ターゲット数
							resId = getResources().getIdentifier("RemainCount" + positionNo, "id", getPackageName());
							TextView textRemainCount = (TextView)findViewById(resId);
							textRemainCount.setText(String.valueOf(gameUserInfo.getTargetRemainCount()));

							// 発射数
							resId = getResources().getIdentifier("ShootCount" + positionNo, "id", getPackageName());
							TextView textShootCount = (TextView)findViewById(resId);
							textShootCount.setText(String.valueOf(gameUserInfo.getShootCount()));

							// 成功数
							resId = getResources().getIdentifier("HitCount" + positionNo, "id", getPackageName());
							TextView textHitCount = (TextView)findViewById(resId);
							textHitCount.setText(String.valueOf(gameUserInfo.getHitCount()));

							// 失敗数
							resId = getResources().getIdentifier("MissCount" + positionNo, "id", getPackageName());
							TextView textMissCount = (TextView)findViewById(resId);
							textMissCount.setText(String.valueOf(gameUserInfo.getMissCount()));
						}
					}
				}
				break;
			}
		}
	}

	/*********************************************************
	 * ゲーム関連
	 *********************************************************/
	/** ゲーム接続 */
	private void connectGame(String address) {
		// 既に接続済の場合は切断する
		this.disconnectGame();

		// The previous session was stopped just above. Each connect gets a new GameHandler and
		// GameSession, and connect() starts the threads whose first reply arrives as
		// ID_SC_CONNECT_DONE.
		mGameHandler = new GameHandler(this);
		mGameSession = new GameSession(address, mGameHandler);

		mGameSession.connect();
	}

	/** ゲーム切断 */
	private void disconnectGame() {
		if (mGameSession != null) {
			LogUtil.d(TAG, "disconnectGame game");
			mGameSession.disconnect();
			// Clearing the field makes later calls, such as terminate after onBackPressed, skip
			// the disconnect, and it makes setView and sendGameSettings do nothing.
			mGameSession = null;
		}
	}

	/** ゲームに設定追加 */
	private void sendGameSettings() {
		// ゲーム設定
		if (mGameSession != null) {
			// Each setting is stored as a string and parsed to int, so a stored value that is not
			// a decimal integer makes parseInt throw. The first two defaults are the decimal
			// string of 0xff000000 and the last two are 0. The four values go out in one
			// PacketCSCustomize in the order background colour, shape, size, object colour.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			int backgroundColor = Integer.parseInt( sharedPreferences.getString( getResources().getString(R.string.key_game_settings_background_color), Integer.toString( 0xff000000 ) ));
			int objectShape = Integer.parseInt( sharedPreferences.getString( getResources().getString(R.string.key_game_settings_object_shape), Integer.toString( 0xff000000 ) ));
			int objectSize = Integer.parseInt( sharedPreferences.getString( getResources().getString(R.string.key_game_settings_object_size), "0" ));
			int objectColor = Integer.parseInt( sharedPreferences.getString( getResources().getString(R.string.key_game_settings_object_color), "0" ));
			// パケット作成
			PacketCSCustomize packet = new PacketCSCustomize(backgroundColor, objectShape, objectSize, objectColor);
			// 送信
			mGameSession.send(packet);
		}
	}

	/*********************************************************
	 * 他
	 *********************************************************/
	private void terminate() {
		// Game終了
		disconnectGame();

		// エラーダイアログが表示されている場合は、エラーダイアログを閉じる
		dismissNetoworkDisconnectedError();

		// Terminate the remote OSK
		try {
			// The companion disconnect and the unbind are tried in separate blocks, each catching
			// its own CompanionUtilException, so a failed disconnect still lets the unbind run.
			mCompanionManager.disconnect();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
		// Disconnect the remote OSK service
		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is AlertDialog to show, when network disconnected
	 */
	private void showNetoworkDisconnectedError() {
		// No dialog is built once the activity is finishing. Cancelling and pressing OK both
		// dismiss the dialog and finish the activity, whose onPause then runs terminate.
		if (!this.isFinishing()) {
			mAlertDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.text_comp_error_disconnected)).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissNetoworkDisconnectedError();
					finish();
				}
			}).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissNetoworkDisconnectedError();
					finish();
				}
			}).create();
			mAlertDialog.show();
		}
	}

	/**
	 * This method is to hide AlertDialog, when network disconnected
	 */
	private void dismissNetoworkDisconnectedError() {
		// Nulling the field makes repeat calls do nothing, and it tells GameHandler that no error
		// dialog is showing.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
	/*********************************************************
	 * Handler
	 *********************************************************/
	/** Sub class for CompanionUtilManager */
	private static class ManagerReceiveHandler extends ReceiveHandler {
		public ManagerReceiveHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message is dropped when mActivity.get() yields no activity; of the companion
			// messages only 512 is handled, and it shows the disconnect dialog.
			GamePlayActivity activity = (GamePlayActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 512:	// 接続切断通知
					LogUtil.d(TAG, "connection disconnect");
					activity.showNetoworkDisconnectedError();
					break;
				}
			}
		}
	}

	/** Game用ハンドラ */
	private static class GameHandler extends ReceiveHandler {
		public GameHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GamePlayActivity activity = (GamePlayActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case Packet.ID_SC_CONNECT_DONE:
				{
					PacketSCConnectDone packetConnectDone = (PacketSCConnectDone)msg.obj;
					// ID_RESULT_ALREADY_CONNECTED counts as success too, which redraws and sends
					// the settings. On failure the activity finishes only if no disconnect dialog
					// is up, so a dialog already shown stays and finishes the activity through its
					// own buttons.
					if (packetConnectDone.getResult() == Packet.ID_RESULT_OK ||
							packetConnectDone.getResult() == Packet.ID_RESULT_ALREADY_CONNECTED) {
						// Successed to connect the game
						activity.setView();
						activity.sendGameSettings();
					} else {
						//  Fail to connect the game
						LogUtil.d(TAG, "Fail to connect the game");
						if( activity.mAlertDialog == null ) {
							activity.finish();
						}
					}
				}
				break;
				// The redraw reads the new state from mGameSession.
				case Packet.ID_SC_GAME_START:
				case Packet.ID_SC_GAME_END:
					activity.setView();
					break;
				//ゲーム内情報更新
				case Packet.ID_SC_UPDATE_USER_INFO:
				{
					// ユーザー情報のセット
					PacketSCUpdateUserInfo packetUpdateInfo = (PacketSCUpdateUserInfo)msg.obj;
					// The list is replaced whole with each update, and setView then redraws every
					// listed user from it.
					activity.mGameUserInfoList = packetUpdateInfo.getUserInfo();
					LogUtil.d(TAG, "" + packetUpdateInfo);
					// 画面更新
					activity.setView();
				}
				break;
				}
			}
		}
	}

}
