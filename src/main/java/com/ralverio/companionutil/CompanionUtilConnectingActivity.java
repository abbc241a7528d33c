/*
 * Runs a connection screen that binds to the session service, logs in to the chosen server, may
 * open a PIN or passcode screen, then asks the server to boot a game and returns a result to its
 * caller. After the service connects, onResultReady turns service replies into MyHandler messages,
 * so loginHandler and startGameHandler run on the handler's thread. The same handler spins the
 * progress image and fires the login, wakeup and boot timeouts. mState gates every step: replies
 * are acted on only in the matching state, and finishResult moves to STATE_START_TERMINATE, after
 * which both finishResult and the handler ignore everything.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilConnectingActivity extends Activity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilConnectingActivity.class
			.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult for the PIN and passcode screens and matched
	 * again in onActivityResult.
	 */
	private static final int COMMAMD_PINCODE = 0;
	private static final int COMMAMD_PASSCODE = 1;

	/**
	 * Values of mState. Login sets 0, opening the PIN or passcode screen sets 1, and the child's
	 * return sets 0 again. startGame sets 2 once the boot request is accepted, and a successful
	 * boot reply sets 3. finishResult sets -1.
	 */
	private final static int STATE_START_TERMINATE = -1;
	private final static int STATE_LOGIN = 0;
	private final static int STATE_LOGIN_PIN_PASS = 1;
	private final static int STATE_START_GAME = 2;
	private final static int STATE_START_GAME_DONE = 3;

	/**
	 * One 12-degree step every 40 ms gives a full turn in 30 ticks, which is 1200 ms.
	 */
	private final static int PROGRESS_TIMER = 40; // 40ms
	/**
	 * Minimum time the app-starting text stays visible. A boot success that arrives earlier waits
	 * for MSG_DISPLAY_TIMER before finishing.
	 */
	private final static int DISPLAY_TIME = 2000;
	/**
	 * Timeouts in milliseconds: 60000 for login, 180000 when the server reports status 2, and
	 * 600000 for the game boot.
	 */
	private final static int LOGIN_TIMEOUT = 1 * 60 * 1000;
	private final static int WAKEUP_LOGIN_TIMEOUT = 3 * 60 * 1000;
	private final static int GAME_BOOT_TIMEOUT = 10 * 60 * 1000;
	private final static int PROGRESS_ROTATE_DEGREE = 12;
	/**
	 * Message codes handled by MyHandler. MSG_RESULT_LOGIN and MSG_RESULT_BOOT carry the reply
	 * object in obj. The others are timers or a status refresh.
	 */
	private final static int MSG_RESULT_LOGIN = 1;
	private final static int MSG_RESULT_BOOT = 2;
	private final static int MSG_DISPLAY_TIMER = 3;
	private final static int MSG_PROGRESS_TIMER = 4;
	private final static int MSG_GAME_BOOT_TIMER = 5;
	private final static int MSG_LOGIN_TIMER = 6;
	private final static int MSG_LOGIN_WAKEUP_TIMER = 7;
	private final static int MSG_CHANGE_STATUS = 8;

	/**
	 * Holds the activity only through a weak reference, so pending delayed messages do not keep a
	 * finished activity reachable.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Total rotation applied to the progress image. It grows by PROGRESS_ROTATE_DEGREE on every
	 * tick.
	 */
	private float mDegree = 0;

	/**
	 * Filled from command 2 in onServiceConnected. It is replaced by a status update only when the
	 * update's guid matches.
	 */
	private CompanionUtilServerData mServerData = null;

	/**
	 * Kept in fields so updateView can restore the labels after the layout is inflated again on a
	 * configuration change. A value of -1 means an empty status line.
	 */
	private int mConnectingStatusTextId = -1;
	private String mConnectingNameText = "";

	private Button mButtonCancel;

	private int mState; // 接続状態
	private int mMode;
	/**
	 * Set by the fail dialogs from CompanionUtilResult.convertErrorCode and returned through
	 * finishResult when the dialog closes.
	 */
	private int mErrorDetail;
	/**
	 * Obstruction and boot fields are filled from a CompanionUtilPacketBootResult2 and reset by a
	 * plain CompanionUtilPacketBootResult. The dialog id goes back in the next boot request and in
	 * the cancel packet.
	 */
	private int mObstructionDialogId = 0;
	private String mObstructionTitleName = null;
	private String mObstructionTitleName2 = null;
	private String mBootTitleId = null;
	private String mBootTitleName = null;
	/**
	 * Title ids returned by command 25. They are sent with every boot request and searched by
	 * searchConnectableGameNpTitleId.
	 */
	private ArrayList<String> mTitleIdList = null;
	private int mObstructionType = 0;

	/**
	 * Holds a child-activity result that arrived before the service was bound. onServiceConnected
	 * replays it.
	 */
	ActivityResult mActivityResult = null;

	private ICompanionUtilSessionService mSessionServiceIf;

	/**
	 * Intent extra keys. The caller passes KEY_START_MODE. The result bundle carries the error
	 * detail and, on success, the running app name and the matched title id.
	 */
	static final int MODE_LOGIN = 0;
	static final int MODE_START_GAME = 1;
	static final String KEY_START_MODE = "start_mode";
	static final String KEY_ERROR_DETAIL = "errorDetail";
	static final String KEY_RUNNING_APP_NAME = "runningAppName";
	static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";


	/**
	 * Binding is asynchronous, so login or startGame starts only in onServiceConnected.
	 * requestWindowFeature runs before updateView calls setContentView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent srcIntent = getIntent();
		mMode = srcIntent.getIntExtra(KEY_START_MODE, MODE_LOGIN);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent bindIntent = new Intent(this, CompanionUtilSessionService.class);
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

		updateView();
	}

	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");

		updateView();
	}

	/**
	 * Layout, view and string ids are looked up by name at runtime through getIdentifier. Because
	 * the layout is inflated again, the cancel listener must be attached again to the new button.
	 */
	private void updateView() {
		int layoutId = getResources().getIdentifier("com_ralverio_companionutil_layout_activity_connecting", "layout", getPackageName());
		setContentView(layoutId);

		TextView statusText;
		TextView nameText;

		statusText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_status_text", "id", getPackageName()));
		statusText.setText((mConnectingStatusTextId != -1) ? getResources()
				.getString(mConnectingStatusTextId) : "");

		nameText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_name_text", "id", getPackageName()));
		nameText.setText(mConnectingNameText);

		mButtonCancel = (Button) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_cancel_button", "id", getPackageName()));
		mButtonCancel.setOnClickListener(new onButtonCancelClick());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		// Back finishes with RESULT_CANCELED on key-down and consumes that event. All other keys,
		// and the key-up of back, go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finishResult(RESULT_CANCELED);
				ret = true;
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Stops the spinner while the activity is not visible. onResume restarts it by posting one
	 * tick, and each tick posts the next one.
	 */
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	protected void onResume() {
		super.onResume();
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),
				PROGRESS_TIMER);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Command 22 and callback removal happen before unbinding, while the interface is still
		// usable. The binding made in onCreate ends here even if the service never connected.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.serviceCommand(22, null);
			mSessionServiceIf.unregisterCallback(this);

			mSessionServiceIf = null;
		}
		// Ends the binding made in onCreate.
		unbindService(mConnection);
		// Removes the pending timers so no timeout logic runs after destruction.
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

		// Closes any dialog this activity still has open.
		dismissLoginFailDialog();
		dismissGameBootFailDialog();
		dismissGameBootConfirmDialog();
	}


	class onButtonCancelClick implements View.OnClickListener {
		public void onClick(View v) {
			finishResult(RESULT_CANCELED);
		}
	}

	/**
	 * If the service is not bound yet, the result is stored and replayed from onServiceConnected.
	 * Otherwise a PIN or passcode result returns to STATE_LOGIN: success proceeds to startGame,
	 * and failure finishes with the child's result code and its errorDetail extra.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode["
				+ requestCode + "],resultCode[" + resultCode + "]");
		if (mSessionServiceIf == null) {
			mActivityResult = new ActivityResult(requestCode, resultCode,intent);
		} else {
			mActivityResult = null;
			switch (requestCode) {
			case COMMAMD_PINCODE:
			case COMMAMD_PASSCODE:
				// Setting STATE_LOGIN first makes a failing finishResult clear the connected
				// device and send command 5.
				mState = STATE_LOGIN;
				if (resultCode == Activity.RESULT_OK) {
					startGame();
				} else {
					finishResult(resultCode, intent.getExtras().getInt(KEY_ERROR_DETAIL));
				}
				break;

			default:
				CompanionUtilLogUtil.e(TAG, "onActivityResult default");
				break;
			}
		}
	}

	/**
	 * The bitmap is decoded on every tick. It is rotated about its own centre and then scaled to
	 * the view. For example, a 200x200 bitmap in a 100x100 view turns about (100,100) and is then
	 * scaled by 0.5.
	 */
	private void rotateProgressImage() {
		ImageView progress = (ImageView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_phone_loading_image_view", "id", getPackageName()));

		Bitmap bmpOrg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("com_ralverio_companionutil_drawable_phone_loading", "drawable", getPackageName()));
		int nImageWidth = bmpOrg.getWidth();
		int nImageHight = bmpOrg.getHeight();

		float fViewWidth = progress.getWidth();
		float fViewHight = progress.getHeight();

		Matrix mat = new Matrix();
		mat.postRotate(mDegree, nImageWidth/2, nImageHight/2);
		mat.postScale(fViewWidth / nImageWidth, fViewHight  / nImageHight);
		mDegree += PROGRESS_ROTATE_DEGREE;

		progress.setScaleType(ImageView.ScaleType.MATRIX);
		progress.setImageMatrix(mat);

		// The next tick is posted here, so the spinner runs until onPause or onDestroy removes
		// MSG_PROGRESS_TIMER or the state turns terminal.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),PROGRESS_TIMER);
	}

	/**
	 * Maps server status 1 and 2 to their strings, and any other status to an empty line. It is
	 * called directly from login and through MSG_CHANGE_STATUS after a status update.
	 */
	private void setStatus() {
		mConnectingStatusTextId = -1;
		if (mServerData.getStatus() == 1) { // running
			mConnectingStatusTextId = getResources().getIdentifier("com_ralverio_companionutil_msg_comp_running", "string", getPackageName());
		} else if (mServerData.getStatus() == 2) { // rest mode
			mConnectingStatusTextId = getResources().getIdentifier("com_ralverio_companionutil_msg_comp_rest", "string", getPackageName());
		}
		TextView statusText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_status_text", "id", getPackageName()));
		statusText.setText((mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "");
	}

	///////////////////////////////////////////////////////
	// Login
	///////////////////////////////////////////////////////
	private void login() {
		// showLoginFailDialog shows a dialog only while this reference is null, so clearing it
		// lets a new attempt show its own dialog.
		mLoginFailDialog = null;

		// Fills the application and account stores before the login command is sent.
		setAplicationInfo();

		TextView nameText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_name_text", "id", getPackageName()));
		mConnectingNameText = mServerData.getName();
		nameText.setText(mConnectingNameText);

		setStatus();

		TextView progressText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_progress_text", "id", getPackageName()));
		progressText.setText(getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_comp_connecting", "string", getPackageName())));

		ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
		dataMap.put("ServerData",mServerData);

		// Command 3 takes the map carrying the server data. The reply arrives later through
		// onResultReady as MSG_RESULT_LOGIN.
		mSessionServiceIf.serviceCommand(3,dataMap);
		mState = STATE_LOGIN;
	}

	/**
	 * Acts only in STATE_LOGIN, so replies that come while a code screen is open or after
	 * termination are dropped. A real reply or a timeout packet cancels both login timers.
	 */
	private void loginHandler(Object result) {
		if (mState == STATE_LOGIN) {
			CompanionUtilPacketLoginResult packet_result = (CompanionUtilPacketLoginResult) result;
			int result_val = packet_result.getResult();
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
			switch (result_val) {
			case 0: // login succeeded
				CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
				// Command 10 returns a string array. A first value of 1 finishes with RESULT_OK
				// without booting; any other value goes on to the game boot.
				String[] returnString = mSessionServiceIf.serviceCommand(10,null);
				CompanionUtilStringArray stringArray = new CompanionUtilStringArray(returnString);
				if (stringArray.getInt(0) == 1) {
					finishResult(Activity.RESULT_OK);
				}
				else {
					startGame();
				}
				break;
			case 20: // PIN code required
				Intent pinIntent = new Intent(CompanionUtilConnectingActivity.this, CompanionUtilPinCodeActivity.class);
				pinIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(pinIntent, COMMAMD_PINCODE);
				// While the code screen is open, login replies and login timers are ignored until
				// onActivityResult restores STATE_LOGIN.
				mState = STATE_LOGIN_PIN_PASS;

				break;
			case 22: // passcode required
				Intent passIntent = new Intent(CompanionUtilConnectingActivity.this, CompanionUtilPassCodeActivity.class);
				passIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(passIntent, COMMAMD_PASSCODE);
				mState = STATE_LOGIN_PIN_PASS;

				break;
			default:
				// This branch also receives the packets with result 2051 and 2050 that MyHandler
				// builds on a timeout.
				showLoginFailDialog(result_val);
				break;
			}
		}
	}

	///////////////////////////////////////////////////////
	// Game Start
	///////////////////////////////////////////////////////
	private void startGame() {
		{
			// Updates the labels to connected and app-starting, resets the timers, and sends boot
			// command 24. The packet carries the pending obstruction dialog id, which is 0 unless
			// this is a retry from the confirm dialog, and the title list.
			TextView nameText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_name_text", "id", getPackageName()));
			mConnectingNameText = mServerData.getName();
			nameText.setText(mConnectingNameText);
		}
		{
			TextView statusText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_status_text", "id", getPackageName()));
			mConnectingStatusTextId = getResources().getIdentifier("com_ralverio_companionutil_msg_comp_connected", "string", getPackageName());
			statusText.setText(getResources().getString(mConnectingStatusTextId));
		}
		{
			TextView progressText = (TextView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_connecting_progress_text", "id", getPackageName()));
			progressText.setText(getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_comp_app_starting", "string", getPackageName())));
		}

		// Removing before posting keeps a single copy of each timer when startGame runs again
		// after the confirm dialog. The login timer is no longer needed.
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);

		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER),DISPLAY_TIME);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER),GAME_BOOT_TIMEOUT);

		try {
			CompanionUtilPacketBootRequest2 bootRequest2 = new CompanionUtilPacketBootRequest2(mObstructionDialogId, 0, mTitleIdList);
			String[] return_ary = mSessionServiceIf.serviceCommand(24, bootRequest2);
			CompanionUtilStringArray result = new CompanionUtilStringArray(
					return_ary);
			CompanionUtilLogUtil.i(TAG,
					"serviceCommand(SERVICE_COMMAND_GAME_BOOT2["
							+ result.getInt(0) + "]");
			// A command result of 3, or any exception, shows the boot fail dialog and leaves
			// mState unchanged, so later boot replies are ignored.
			if (result.getInt(0) == 3) {
				CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
				showGameBootFailDialog(-2131228415);
			} else {
				mState = STATE_START_GAME;
			}

		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, "Exception:" + e.getClass());
			CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
			showGameBootFailDialog(-2131228415);
		}
	}

	/**
	 * Sends the cancel command 29 only when a CompanionUtilPacketBootResult2 has left a nonzero
	 * dialog id.
	 */
	private void cancelGameBoot() {
		if (mObstructionDialogId != 0) {
			CompanionUtilPacketBootDialogCancel2 cancel = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);
			mSessionServiceIf.serviceCommand(29,cancel);
		}
	}

	/**
	 * Acts only in STATE_START_GAME. The reply may be either packet type, and the plain type
	 * clears all obstruction and boot-title data.
	 */
	private void startGameHandler(Object result) {
		if (mState == STATE_START_GAME) {
			int result_val;
			if (result instanceof CompanionUtilPacketBootResult2) {
				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");
				CompanionUtilPacketBootResult2 packet_result = (CompanionUtilPacketBootResult2) result;
				result_val = packet_result.getResult();
				mObstructionTitleName = packet_result.getObstrunctionTitleName();
				mObstructionTitleName2 = packet_result.getObstrunctionTitleName2();
				mObstructionType = packet_result.getObstructionType();
				mObstructionDialogId = packet_result.getObstructionDialogId();
				mBootTitleId = packet_result.getBootTitleId();
				mBootTitleName = packet_result.getBootTitleName();
			}
			else {
				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
				CompanionUtilPacketBootResult packet_result = (CompanionUtilPacketBootResult) result;
				result_val = packet_result.getResult();
				mObstructionTitleName = null;
				mObstructionTitleName2 = null;
				mObstructionType = 0;
				mObstructionDialogId = 0;
				mBootTitleId = null;
				mBootTitleName = null;
			}
			switch (result_val) {
			// For example, a success 500 ms after startGame sets STATE_START_GAME_DONE, and the
			// remaining 1500 ms of MSG_DISPLAY_TIMER then finishes with RESULT_OK. A success after
			// the timer has fired finishes at once.
			case 0:
			case 10:
				mState = STATE_START_GAME_DONE;
				if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
					finishResult(Activity.RESULT_OK);
				}
				break;
			// The obstruction fields stored above pick the confirm dialog's message and names.
			case 31: // another application obstructs the boot
				showGameBootConfirmDialog();
				break;
			default:
				showGameBootFailDialog(result_val);
				break;
			}
		}
	}

	/**
	 * Each dialog is non-null only while it is shown. The show methods do nothing when their field
	 * is already set, so at most one of each exists.
	 */
	private CompanionUtilAlertDialog mLoginFailDialog;
	private CompanionUtilAlertDialog mGameBootFailDialog;
	private CompanionUtilAlertGameConfirmDialog mGameBootConfirmDialog;

	/**
	 * Captured arguments of onActivityResult, kept until the service connects.
	 */
	private class ActivityResult {
		int requestCode;
		int resultCode;
		Intent data;
		ActivityResult(int inReqCode, int inRetCode, Intent inIntent) {
			requestCode = inReqCode;
			resultCode = inRetCode;
			data = inIntent;
		}
	}

	/**
	 * The OK button and cancelling both close the dialog and finish with result code 3 and the
	 * converted error detail.
	 */
	private void showLoginFailDialog(int result) {
		String errString = CompanionUtilLogUtilErrorString
				.getStringForLogin(this, result);
		if (mLoginFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);
			mLoginFailDialog = new CompanionUtilAlertDialog(
					CompanionUtilConnectingActivity.this);
			mLoginFailDialog.setMessage(errString);
			mLoginFailDialog.setPositiveButton(getResources().getString(
					getResources().getIdentifier("com_ralverio_companionutil_msg_ok", "string", getPackageName())),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mLoginFailDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mLoginFailDialog.show();
		}
	}

	private void dismissLoginFailDialog() {
		if (mLoginFailDialog != null) {
			mLoginFailDialog.dismiss();
			mLoginFailDialog = null;
		}
	}

	/**
	 * Also stops the boot, login and display timers, so a timeout cannot feed another result while
	 * the dialog is open. Closing it finishes with code 3.
	 */
	private void showGameBootFailDialog(int result) {
		String errString = CompanionUtilLogUtilErrorString
				.getStringForGameBoot(this, result);
		if (mGameBootFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);
			mGameBootFailDialog = new CompanionUtilAlertDialog(
					CompanionUtilConnectingActivity.this);
			mGameBootFailDialog.setMessage(errString);
			mGameBootFailDialog.setPositiveButton(getResources().getString(
					getResources().getIdentifier("com_ralverio_companionutil_msg_ok", "string", getPackageName())),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mGameBootFailDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mGameBootFailDialog.show();
		}
	}

	private void dismissGameBootFailDialog() {
		if (mGameBootFailDialog != null) {
			mGameBootFailDialog.dismiss();
			mGameBootFailDialog = null;
		}
	}

	/**
	 * The message depends on mObstructionType. Types 2 and 3 have fixed texts; other types use the
	 * singular or the plural text depending on whether both obstruction names are present. The
	 * positive button retries startGame with the stored dialog id. The negative button or
	 * cancelling sends the cancel command and finishes with RESULT_CANCELED.
	 */
	private void showGameBootConfirmDialog() {
		if (mGameBootConfirmDialog == null) {
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);
			mGameBootConfirmDialog = new CompanionUtilAlertGameConfirmDialog(
					CompanionUtilConnectingActivity.this);

			String message;
			switch (mObstructionType) {
			case 2:
				message = getString(getResources().getIdentifier("com_ralverio_companionutil_msg_app_close_and_start_again", "string", getPackageName()));
				break;
			case 3:
				message = getString(getResources().getIdentifier("com_ralverio_companionutil_msg_suspend_application_conf", "string", getPackageName()));
				break;
			default:
				if (mObstructionTitleName == null
						|| mObstructionTitleName2 == null) {
					message = getString(getResources().getIdentifier("com_ralverio_companionutil_msg_close_following_application", "string", getPackageName()));
				} else {
					message = getString(getResources().getIdentifier("com_ralverio_companionutil_msg_close_following_application_plural", "string", getPackageName()));
				}
				break;
			}

			mGameBootConfirmDialog.setMessage(message);

			// One name is shown when either name is missing, and both names are shown otherwise.
			if (mObstructionTitleName == null
					|| mObstructionTitleName2 == null) {
				mGameBootConfirmDialog.setGameName(mObstructionTitleName);
			} else {
				mGameBootConfirmDialog.setGameName(mObstructionTitleName,
						mObstructionTitleName2);
			}
			mGameBootConfirmDialog.setPositiveButton(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissGameBootConfirmDialog();
							startGame();
						}
					});
			mGameBootConfirmDialog.setNegativeButton(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissGameBootConfirmDialog();
							cancelGameBoot();
							finishResult(Activity.RESULT_CANCELED);
						}
					});
			mGameBootConfirmDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(Activity.RESULT_CANCELED);
				}
			});
			mGameBootConfirmDialog.show();
		}
	}

	private void dismissGameBootConfirmDialog() {
		if (mGameBootConfirmDialog != null) {
			mGameBootConfirmDialog.dismiss();
			// Detaches the button listeners so the closed dialog no longer refers back to this
			// activity.
			mGameBootConfirmDialog.setPositiveButton(null);
			mGameBootConfirmDialog.setNegativeButton(null);
			mGameBootConfirmDialog = null;
		}
	}

	///////////////////////////////////////////////////////
	// Application Info
	///////////////////////////////////////////////////////
	private void setAplicationInfo() {
		// Stores this app's name, OS release, manufacturer/model, package name and version in the
		// shared application store used by the login.
		CompanionUtilStoreAplicationInfo aplStore = CompanionUtilStoreAplicationInfo.getInstance();
		aplStore.setInfo(769);
		aplStore.setName(getApplicationName());
		aplStore.setOsVersion(android.os.Build.VERSION.RELEASE);
		aplStore.setModelName(android.os.Build.MANUFACTURER + "/"
				+ android.os.Build.MODEL);
		String pkgName = getPackageName();
		aplStore.setPackageName(pkgName);
		// If the package lookup fails, the exception is swallowed and no app version is stored.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_ACTIVITIES);
			aplStore.setAppVersion(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		CompanionUtilStoreAccount aStore = CompanionUtilStoreAccount.getInstance();
		// Stored codes are cleared before each login, so a code screen starts with empty values.
		aStore.setPinCode("");
		aStore.setPassCode("");
	}

	/**
	 * Starts from the application label and replaces it with the label of the first launcher
	 * activity found in this package, if there is one.
	 */
	private String getApplicationName() {
		PackageManager pm = getPackageManager();
		String pkgName = getPackageName();

		String name = getApplicationInfo().loadLabel(pm).toString();

		Intent launcherIntent = new Intent(Intent.ACTION_MAIN,null);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launcherIntent.setPackage(pkgName);
		List<ResolveInfo> resolveList = pm.queryIntentActivities(launcherIntent, 0);
		for (ResolveInfo item : resolveList) {
			if (item.activityInfo.packageName.equals(pkgName)) {
				name = item.activityInfo.loadLabel(pm).toString();
				break;
			}
		}
		return name;
	}

	/**
	 * Returns the first list entry that starts with the first 9 characters of bootTitleId. For
	 * example, "ABCD12345_00" matches an entry beginning with "ABCD12345". Returns null if the
	 * list or the id is null, the id is shorter than 9 characters, or nothing matches.
	 */
	private String searchConnectableGameNpTitleId(String bootTitleId) {
		String connectableGameNpTitleId = null;
		if (mTitleIdList!=null && bootTitleId!=null && bootTitleId.length()>=9) {
			for (int i = 0; i < mTitleIdList.size(); i++) {
				String work = mTitleIdList.get(i);
				String id = bootTitleId.substring(0, 9);
				if (work.startsWith(id)) {
					connectableGameNpTitleId = work;
					break;
				}
			}
		}
		return connectableGameNpTitleId;
	}

	private void finishResult(int resultCode) {
		finishResult(resultCode, 0);
	}

	/**
	 * Runs only once, because STATE_START_TERMINATE blocks any later call. In STATE_LOGIN, a
	 * result other than OK clears the stored connected device. Command 5 is sent in STATE_LOGIN or
	 * for result code 101, and only while the service is bound.
	 */
	private void finishResult(int resultCode, int errorDetail) {
		if (mState != STATE_START_TERMINATE) {
			if ((mState == STATE_LOGIN) && (resultCode != Activity.RESULT_OK)) {
				CompanionUtilConnectedDevice.clear(this);
			}
			if (((mState == STATE_LOGIN)
					|| (resultCode == 101)) && mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(5,null);
			}
			mState = STATE_START_TERMINATE;
			CompanionUtilLogUtil.i(TAG, "finishResult");
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			// Only a successful result carries the boot title name and matched title id. Either
			// may be null, for example after the login-only finish or a plain boot result.
			if (resultCode == Activity.RESULT_OK) {
				bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
				bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
			}

			data.putExtras(bundle);
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onResultReady(int result, Object data) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");
		Message msg = new Message();
		switch (result) {
		case 0: // login result
			msg.what = MSG_RESULT_LOGIN;
			msg.obj = data;
			mHandler.sendMessage(msg);
			break;
		case 1: // boot results
		case 13:
			msg.what = MSG_RESULT_BOOT;
			msg.obj = data;
			mHandler.sendMessage(msg);
			break;
		case 19:
			finishResult(Activity.RESULT_CANCELED);
			break;
		case 11: // server status update
			CompanionUtilServerData rcv = (CompanionUtilServerData) data;
			if (mServerData.getGuid().equals(rcv.getGuid())) {
				mServerData = rcv;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATUS));
				// When the server reports status 2, the one-minute login timer is replaced by the
				// three-minute wakeup timer.
				if (mServerData.getStatus() == 2) {
					mHandler.removeMessages(MSG_LOGIN_TIMER);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER), WAKEUP_LOGIN_TIMEOUT);
				}
			}
			break;
		default:
			break;
		}
	}

	///////////////////////////////////////////////////////
	// Service
	///////////////////////////////////////////////////////
	private ServiceConnection mConnection = new ServiceConnection() {
		// Registers for callbacks, then reads the server with command 2 and the title list with
		// command 25. It then either replays a stored child result, starts login with a timeout
		// chosen by server status, or starts the boot when the mode is MODE_START_GAME.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

			mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			String[] retAry = mSessionServiceIf.serviceCommand(2,null);
			CompanionUtilStringArray result = new CompanionUtilStringArray(retAry);

			if (!result.isEmpty()) {
				mServerData = result.getServerData();

				CompanionUtilLogUtil.v(TAG,"guid = " + mServerData.getGuid());
				CompanionUtilLogUtil.v(TAG,"addr = " + mServerData.getName());
				CompanionUtilLogUtil.v(TAG,"name = " + mServerData.getIpAddress());
				CompanionUtilLogUtil.v(TAG,"port = " + mServerData.getPort());
				CompanionUtilLogUtil.v(TAG,"status = " + mServerData.getStatus());
				String[] titleAry = mSessionServiceIf.serviceCommand(25,null);
				mTitleIdList = new CompanionUtilStringArray(titleAry).get();
				if (mActivityResult != null) {
					onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
				} else if (mMode == MODE_LOGIN) {
					if (mServerData.getStatus() == 2) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
					} else {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
					}
					login();
				} else {
					startGame();
				}
			} else {
				CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
				// Without server data nothing can start, so the activity finishes with code 3.
				finishResult(3, -2131228415);
			}
		}

		// The callback is unregistered and the interface dropped, so later code paths see
		// mSessionServiceIf as null.
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	//Timer用Handler
	private static class MyHandler extends Handler {
		/**
		 * Weak reference to the owning activity. Messages that arrive after it is collected are
		 * dropped.
		 */
		private final WeakReference<CompanionUtilConnectingActivity> mActivity;

		public MyHandler(CompanionUtilConnectingActivity activity) {
			mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Progress ticks are left out of the log because they come every 40 ms.
			if (msg.what != MSG_PROGRESS_TIMER){
				CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
			}
			CompanionUtilConnectingActivity activity = mActivity.get();
			if (activity != null) {
				// Once finishResult has set the terminal state, every message, including queued
				// replies, is ignored.
				if (activity.mState != STATE_START_TERMINATE) {
					switch (msg.what) {
					//Timer処理
					case MSG_PROGRESS_TIMER:
						activity.rotateProgressImage();
						break;
					case MSG_DISPLAY_TIMER:
						if (activity.mState == STATE_START_GAME_DONE) {
							activity.finishResult(Activity.RESULT_OK);
						}
						break;
					case MSG_GAME_BOOT_TIMER:
						if (activity.mState == STATE_START_GAME) {
							// Boot timeout: command 16 is sent, queued boot replies are discarded,
							// and a packet with result 2050 is fed to startGameHandler, which
							// shows the boot fail dialog.
							activity.mSessionServiceIf.serviceCommand(16,null);
							activity.mHandler.removeMessages(MSG_RESULT_BOOT);
							activity.startGameHandler(new CompanionUtilPacketBootResult2(2050));
						}
						break;
					case MSG_LOGIN_TIMER:
						if (activity.mState == STATE_LOGIN) {
							// Login timeout: command 5 is sent, queued login replies are
							// discarded, and a packet with result 2051 is fed to loginHandler,
							// which shows the login fail dialog.
							activity.mSessionServiceIf.serviceCommand(5, null);
							activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
							activity.loginHandler(new CompanionUtilPacketLoginResult(2051, 0));
						}
						break;
					case MSG_LOGIN_WAKEUP_TIMER:
						if (activity.mState == STATE_LOGIN) {
							// Wakeup timeout works like the login timeout but feeds result 2050.
							activity.mSessionServiceIf.serviceCommand(5, null);
							activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
							activity.loginHandler(new CompanionUtilPacketLoginResult(2050, 0));
						}
						break;
					case MSG_CHANGE_STATUS:
						activity.setStatus();
						break;
					case MSG_RESULT_LOGIN:
						activity.loginHandler(msg.obj);
						break;
					case MSG_RESULT_BOOT:
						activity.startGameHandler(msg.obj);
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
