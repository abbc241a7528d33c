/*
 * Collects a four-digit passcode through four single-character fields, asks the bound session
 * service to log in, and returns the outcome to the caller as an activity result carrying an
 * error-detail extra. onCreate binds the service. Once it connects, the activity fetches server
 * data with command 2 and enters the passcode state, whose screen stateTansition builds. Service
 * callbacks from onResultReady are posted to MyHandler, which also drives the progress animation
 * and the login timeout, so results, timers and screen changes are handled in one place. mState
 * gates each step, and finishResult moves to STATE_TERMINATE so the result is set and finish is
 * called once.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPassCodeActivity extends Activity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilPassCodeActivity.class.getSimpleName();

	/**
	 * Message codes handled by MyHandler. MSG_PROGRESS_TIMER is dropped on every pause and state
	 * change, while MSG_LOGIN_TIMER is dropped only when finishing or destroyed, or when a login
	 * result is handled.
	 */
	private static final int MSG_PROGRESS_TIMER = 0;
	private static final int MSG_RESULT_LOGIN = 1;
	private static final int MSG_LOGIN_TIMER = 2;
	private static final int MSG_SOCKET_CLOSE = 3;

	/**
	 * Both timers are in milliseconds. The login wait is 60000 ms (60 s). The progress image turns
	 * 12 degrees every 40 ms, so one full turn takes 30 steps, or 1.2 s.
	 */
	private static final int LOGIN_TIMEOUT = 60000;
	private static final int PROGRESS_TIMER = 40;
	private static final int PROGRESS_ROTATE_DEGREE = 12;

	/**
	 * isValidInputText compares this with String.length(); the int length is widened to float, so
	 * a length of 4 equals 4f.
	 */
	private static final float VALID_PINCODE_LENGTH = 4f;

	// State machine
	private static final int STATE_ENTER_PASSCODE = 0;
	private static final int STATE_LOGIN_PROCESSING = 1;
	private static final int STATE_LOGIN_ERROR = 2;
	private static final int STATE_TERMINATE = 3;
	/**
	 * -1 is no state. Until the service connects and stateTansition runs, checks for
	 * STATE_ENTER_PASSCODE fail and the keyboard helpers do nothing.
	 */
	private int mState = -1;

	/**
	 * Accumulated rotation angle in degrees. It keeps growing with each frame and is never reset.
	 */
	private float mDegree = 0;
	private MyHandler mHandler;

	/*package*/ static final String KEY_ERROR_DETAIL = "errorDetail";

	private CompanionUtilAlertDialog mLoginFailDialog;

	private ICompanionUtilSessionService mSessionServiceIf;

	private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
	private CompanionUtilServerData mServerData;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	private int mErrorDetail;

	private boolean mHasFocus;

	private boolean mIsSystemCompanion;

	/**
	 * Raw digits for the four fields, at index 0 to 3, where 0 marks an empty slot. They outlive
	 * layout rebuilds so stateTansition can refill the fields, and onInputTextDone turns them into
	 * the passcode string.
	 */
	char[] mInputChars = {
		0, 0, 0, 0
	};

	/**
	 * Set only by the soft-key listener. Once true, it stays true for this activity instance.
	 */
	private boolean mIsSmallLayout;

	private LinearLayout mInstructionLayout;
	private TextView mWarningText;
	/**
	 * Set after a retryable login failure. It makes the warning text replace the instructions
	 * until the next keystroke calls updateWarning.
	 */
	boolean mFailRetry;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mHandler = new MyHandler(this);
		mServerData = null;
		mFailRetry = false;
		mHasFocus = false;
		mIsSmallLayout = false;

		int appinfo = CompanionUtilStoreAplicationInfo.getInstance().getInfo();
		// When the low four bits of the stored info are zero, failures other than code 24 end the
		// activity at once instead of showing a dialog.
		if((appinfo & 0xf) == 0){
			mIsSystemCompanion = true;
		} else {
			mIsSystemCompanion = false;
		}

		// BIND_AUTO_CREATE starts the service if needed. All further setup waits for
		// mConnection.onServiceConnected.
		Intent intent = new Intent(this,CompanionUtilSessionService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}


	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The input screen is rebuilt on a configuration change, and mInputChars refills the new
		// fields. Other states keep their current views.
		if ( mState == STATE_ENTER_PASSCODE ) {
			// set layout
			stateTansition(mState);
		}
	}


	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mHasFocus = hasFocus;

		// The check is posted rather than run at once, so it happens after the focus change
		// finishes. It reads mHasFocus when it runs, so the latest focus value decides.
		Handler handler = new Handler();
		Message message = Message.obtain(handler, new Runnable() {
			@Override
			public void run() {
				if ( mHasFocus && mState == STATE_ENTER_PASSCODE ) {
					showSoftInput();
				}
			}
		});

		handler.sendMessage(message);
	}


	public void onButtonCancelClick(View view) {
		CompanionUtilLogUtil.d(TAG,"onButtonCancelClick");
		finishResult(RESULT_CANCELED);
	}


	public void onClickPasscodeArea(View view){
		CompanionUtilLogUtil.d(TAG,"onClickPasscodeArea");
		showSoftInput();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on press like the cancel button. Returning true consumes it, so the
		// default back handling does not also finish.
		if(KeyEvent.ACTION_DOWN==event.getAction() && event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			finishResult(RESULT_CANCELED);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	protected void onPause(){
		super.onPause();
		if ( mState == STATE_ENTER_PASSCODE ) {
			hideSoftInput();
		}

		// The login timeout survives a plain pause, so a backgrounded login still times out. The
		// progress loop is always stopped here and restarted by onResume.
		if (isFinishing()) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// rotateProgressImage acts only in the processing and error states, where it restarts the
		// loop stopped in onPause.
		rotateProgressImage();
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Unregister before unbinding so the service holds no callback to a destroyed activity.
		// The binding made in onCreate ends here even if the service never connected.
		if ( mSessionServiceIf != null ) {
			mSessionServiceIf.unregisterCallback(this);

			mSessionServiceIf = null;
		}
		unbindService(mConnection);

		mHandler.removeMessages(MSG_LOGIN_TIMER);
	}


	@Override
	public void onResultReady(int cmd, Object resultData) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv["+ cmd + "]");
		// Nothing is handled here. Command 0 is forwarded as a login result and command 8 as a
		// socket close, both through mHandler; other commands are ignored.
		Message message = new Message();

		switch (cmd) {
		case 0:
			message.what = MSG_RESULT_LOGIN;
			message.obj = resultData;
			mHandler.sendMessage(message);
			break;
		case 8:
			message.what = MSG_SOCKET_CLOSE;
			message.obj = resultData;
			mHandler.sendMessage(message);
			break;
		default:
			break;
		}
	}


	/**
	 * Runs on every keystroke and restores the instructions once after a retry failure.
	 */
	private void updateWarning() {
		if( mFailRetry == true ){
			mFailRetry = false;
			mInstructionLayout.setVisibility(View.VISIBLE);
			mWarningText.setVisibility(View.GONE);
		}
	}


	/**
	 * Stores the new state first, so the code below and later handlers see it, and stops the
	 * progress loop. The input state swaps in a whole new layout, so all view fields and listeners
	 * must be looked up and wired again. Any unknown state falls to STATE_TERMINATE.
	 */
	private void stateTansition(int nextState){
		int prevState = mState;
		mState = nextState;

		mHandler.removeMessages(MSG_PROGRESS_TIMER);

		switch( mState ){
		case STATE_ENTER_PASSCODE:
		{
			// set layout
			if ( mIsSmallLayout ) {
				setContentView(getResources().getIdentifier("com_ralverio_companionutil_layout_activity_passcode_input_small","layout",getPackageName()));
			} else {
				setContentView(getResources().getIdentifier("com_ralverio_companionutil_layout_activity_passcode_input","layout",getPackageName()));
			}

			// set title text
			TextView titleTextView = (TextView) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcode_input_title_text","id",getPackageName()));

			// mServerData is set in onServiceConnected before the first transition, so it is
			// present whenever this state is entered.
			titleTextView.setText(mServerData.getName());

			mPasscodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_passcode_linear_layout","id",getPackageName()));
			mPasscodeInputLinearLayout.setListener(mListner);

			mEditText1 = (EditText) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcord_edit_text1","id",getPackageName()));
			mEditText2 = (EditText) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcord_edit_text2","id",getPackageName()));
			mEditText3 = (EditText) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcord_edit_text3","id",getPackageName()));
			mEditText4 = (EditText) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcord_edit_text4","id",getPackageName()));

			mInstructionLayout = (LinearLayout) findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_passcord_instruction_layout","id",getPackageName()));
			mWarningText = (TextView) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_passcord_warning_text","id",getPackageName()));

			// Each watcher gets its 1-based slot index and the field that takes focus after a
			// digit. The last field has none.
			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1,mEditText1,mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2,mEditText2,mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3,mEditText3,mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4,mEditText4,null));

			// The key listeners are wired backwards: each field's second argument is the field
			// before it, which Delete clears and focuses.
			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1,null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2,mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3,mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4,mEditText3));

			if ( mFailRetry ) {
				mInstructionLayout.setVisibility(View.GONE);
				mWarningText.setVisibility(View.VISIBLE);
			} else {
				mInstructionLayout.setVisibility(View.VISIBLE);
				mWarningText.setVisibility(View.GONE);
			}

			// Focus is set before the refill because each refilled field's watcher moves focus
			// onward. With two stored digits, focus ends on the third field.
			mEditText1.requestFocus();

			if (mInputChars[0] != 0) {mEditText1.setText(String.valueOf(mInputChars[0]));}
			if (mInputChars[1] != 0) {mEditText2.setText(String.valueOf(mInputChars[1]));}
			if (mInputChars[2] != 0) {mEditText3.setText(String.valueOf(mInputChars[2]));}
			if (mInputChars[3] != 0) {mEditText4.setText(String.valueOf(mInputChars[3]));}

			showSoftInput();
		}
		break;

		case STATE_LOGIN_PROCESSING:
		{
			// The keyboard is hidden while the old input fields are still attached, before the
			// layout swap.
			hideSoftInput();

			// set layout
			setContentView(getResources().getIdentifier("com_ralverio_companionutil_layout_activity_login_processing","layout",getPackageName()));

			// set title text
			TextView titleTextView = (TextView) findViewById( getResources().getIdentifier("com_ralverio_companionutil_id_login_processing_title_text","id",getPackageName()));

			titleTextView.setText(mServerData.getName());

			// set image animation
			rotateProgressImage();
		}
		break;

		case STATE_LOGIN_ERROR:
			// The keyboard is shown only in the input state, so it is hidden only when leaving
			// that state.
			if ( prevState == STATE_ENTER_PASSCODE ) {
				hideSoftInput();
			}
			break;

		case STATE_TERMINATE:
			if ( prevState == STATE_ENTER_PASSCODE ) {
				hideSoftInput();
			}
			break;

		default:
			mState = STATE_TERMINATE;
			break;
		}
	}


	private void showSoftInput() {
		// Does nothing before the input layout exists. Otherwise it forces the keyboard for the
		// focused field, or for the first field if none has focus.
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
			return;
		}

		EditText show_et;

		if (mEditText1.isFocused()) {
			show_et = mEditText1;
		} else if (mEditText2.isFocused()) {
			show_et = mEditText2;
		} else if (mEditText3.isFocused()) {
			show_et = mEditText3;
		} else if (mEditText4.isFocused()) {
			show_et = mEditText4;
		} else {
			show_et = mEditText1;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(show_et, InputMethodManager.SHOW_FORCED);
	}


	private void hideSoftInput() {
		// Uses the same field choice as showSoftInput; any attached field's window token can close
		// the keyboard.
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
			return;
		}

		EditText hide_et;

		if (mEditText1.isFocused()) {
			hide_et = mEditText1;
		} else if (mEditText2.isFocused()) {
			hide_et = mEditText2;
		} else if (mEditText3.isFocused()) {
			hide_et = mEditText3;
		} else if (mEditText4.isFocused()) {
			hide_et = mEditText4;
		} else {
			hide_et = mEditText1;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(hide_et.getWindowToken(), 0);
	}


	private void onInputTextDone() {
		// Runs after every digit. A login starts only when all four slots hold digits:
		// {'1','2',0,0} gives a four-character string with two NUL characters, which fails the
		// digit check.
		if ( mState == STATE_ENTER_PASSCODE ) {
			String passcode = new String(mInputChars);
			if ( isValidInputText(passcode) ) {
				requestLogin(passcode);
			}
		}
	}


	private void onLoginResult(Object resultData) {
		CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult) resultData;

		int result = packetLoginResult.getResult();

		// Results count only while processing, but code 2051, which the timeout and socket-close
		// paths produce, is accepted in any state except terminate. So those paths also end the
		// input or error screen.
		if ( mState != STATE_TERMINATE && ( mState == STATE_LOGIN_PROCESSING || result == 2051 ) ) {
			// Clearing the timer keeps a late timeout from producing a second outcome after this
			// one.
			mHandler.removeMessages(MSG_LOGIN_TIMER);

			switch( result ){
			case 0:
				// Code 0 records the server's GUID as the connected device before returning
				// RESULT_OK.
				CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
				finishResult(RESULT_OK);
				break;
			case 24:
				// Go back to input passcode
				showLoginErrorRetry(result);
				break;
			default:
				// In case systemCompanion:close
				if ( mIsSystemCompanion ) {
					mErrorDetail = result;
					finishResult(3,mErrorDetail);
				} else {
					showLoginError(result);
				}
				break;
			}
		}
	}


	private void onLoginTimeout() {
		// Both this and onSocketDisconected feed the same result code, so they share one path
		// through onLoginResult.
		onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
	}


	private void onSocketDisconected() {
		onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
	}


	private void requestLogin(String passcode) {
		// The state changes first, so the result that follows passes the processing check in
		// onLoginResult.
		stateTansition(STATE_LOGIN_PROCESSING);

		// The code is stored before command 20 is issued.
		storeCode(CompanionUtilStoreAccount.getInstance(), passcode);

		mSessionServiceIf.serviceCommand(20, null);
		// If no result clears this message within 60 s, MyHandler calls onLoginTimeout.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
	}


	/**
	 * Keeps the entered code for the login: the pin is cleared and the passcode stored.
	 */
	protected void storeCode(CompanionUtilStoreAccount store, String code) {
		store.setPinCode("");
		store.setPassCode(code);
	}


	private void rotateProgressImage() {
		// Each call draws one frame and schedules the next, so the loop runs until the state
		// changes, onPause or stateTansition removes the message, or MyHandler drops it.
		if ( mState == STATE_LOGIN_ERROR || mState == STATE_LOGIN_PROCESSING ) {
			ImageView imageView = (ImageView)findViewById(getResources().getIdentifier("com_ralverio_companionutil_id_login_processing_loading_image","id",getPackageName()));

			Bitmap baseImageBmp = BitmapFactory.decodeResource(getResources(), R.drawable.com_ralverio_companionutil_drawable_phone_loading);
			int width = baseImageBmp.getWidth();
			int height = baseImageBmp.getHeight();

			float newWidth = imageView.getWidth();
			float newHeight = imageView.getHeight();

			Matrix matrix = new Matrix();
			// Rotates around the bitmap's centre, then scales to the view's size. A 100 px bitmap
			// in a 200 px view scales by 2.
			matrix.postRotate(mDegree,width/2,height/2);
			matrix.postScale(newWidth/width, newHeight/height);

			mDegree += PROGRESS_ROTATE_DEGREE;

			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);

			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}


	private void showLoginErrorRetry(int result){
		mFailRetry = true;
		// A fresh zeroed array makes the rebuilt fields start empty, while mFailRetry shows the
		// warning.
		mInputChars = new char[4];
		stateTansition(STATE_ENTER_PASSCODE);
	}


	private void showLoginError(int result) {
		// Only one dialog is ever built. Errors that arrive while it exists are ignored.
		if ( mLoginFailDialog == null ) {
			stateTansition(STATE_LOGIN_ERROR);

			String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this,result);

			// Converted once here, so both the OK button and cancelling report the same detail.
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			mLoginFailDialog = new CompanionUtilAlertDialog(this);
			mLoginFailDialog.setMessage(errString);
			mLoginFailDialog.setPositiveButton(
				getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_ok","string",getPackageName())),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finishResult(3,mErrorDetail);
						}
					}
				);

			mLoginFailDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finishResult(3,mErrorDetail);
					}
				}
			);

			mLoginFailDialog.show();
		}
	}


	private boolean isValidInputText(String passcode) {
		// Passes only for exactly four ASCII digits, since \x30 to \x39 is '0' to '9'. "12a4" and
		// "123" both fail.
		if ( passcode == null || passcode.matches("^[\\x30-\\x39]+$") == false || passcode.length() != VALID_PINCODE_LENGTH ) {
			return false;
		}

		return true;
	}


	private void finishResult(int result) {
		// Results without an error carry a detail of 0.
		finishResult(result, 0);
	}


	private void finishResult(int result, int errorDetail) {
		// The guard makes repeated calls harmless: the first switches to STATE_TERMINATE. Any
		// non-OK result also sends command 5 while bound. The extras always include
		// KEY_ERROR_DETAIL.
		if ( mState != STATE_TERMINATE ) {
			CompanionUtilLogUtil.i(TAG, "finishResult");

			stateTansition(STATE_TERMINATE);

			if ( result != RESULT_OK && mSessionServiceIf != null ) {
				mSessionServiceIf.serviceCommand(5, null);
			}

			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			data.putExtras(bundle);

			setResult(result, data);
			finish();
		}
	}


	/**
	 * Static, and holding the activity weakly, so delayed messages such as the 60 s timeout do not
	 * keep a destroyed activity alive. Messages for a collected activity are dropped.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<CompanionUtilPassCodeActivity> mActivity;
		/**
		 * Reused for each log line and cleared at the start of every message.
		 */
		StringBuilder sb = new StringBuilder();

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			sb.setLength(0);
			sb.append("what[");
			sb.append(msg.what);
			sb.append("]");
			CompanionUtilLogUtil.i(TAG, sb.toString());

			CompanionUtilPassCodeActivity activity = mActivity.get();
			if (activity != null) {
				// While unbound, every message is ignored, including progress ticks, so the
				// animation loop also stops.
				if ( activity.mSessionServiceIf == null ) {
					return;
				}
				switch (msg.what) {
				case MSG_RESULT_LOGIN:
					activity.onLoginResult(msg.obj);
					break;
				case MSG_PROGRESS_TIMER:
					activity.rotateProgressImage();
					break;
				case MSG_LOGIN_TIMER:
					activity.onLoginTimeout();
					break;
				case MSG_SOCKET_CLOSE:
					activity.onSocketDisconected();
					break;
				default:
					break;
				}
			}
		}
	};


	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG,"onServiceConnected");

			// The callback is registered before command 2 is sent, so results sent in reply reach
			// this activity.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);

			// Command 2 returns server data as strings. An empty answer ends the activity with
			// result 3 and a fixed error detail.
			String[] retStr = mSessionServiceIf.serviceCommand(2, null);
			CompanionUtilStringArray sa = new CompanionUtilStringArray(retStr);
			if ( sa.isEmpty() == false ) {
				mServerData = sa.getServerData();

				stateTansition(STATE_ENTER_PASSCODE);
			} else {
				CompanionUtilLogUtil.e(TAG,"fail to get ServerData");
				finishResult(3,-2131228415);
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG,"onServiceDisconnected");

			// Clearing the interface makes MyHandler ignore later messages and makes finishResult
			// skip command 5.
			if ( mSessionServiceIf != null ) {
				mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListner = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener(){
		// Switches to the compact input layout when the keyboard is up and the space left is
		// small, once per activity.
		private static final int DIAPLAY_HEIGHT_MINIMUM = 110;
		private static final int KEYBORD_HEIGHT_MINIMUM = 120;

		@Override
		public void onSoftKeyShown(int hMax) {
			boolean isSoftKeyShown = false;

			float density = getResources().getDisplayMetrics().density;
			// The action bar is taken as 44 dp. With density 2 that is 88 px.
			int actionBarHeight = (int) (44 * density);

			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();

			Point p = new Point();
			disp.getSize(p);
			int displayHight = p.y;

			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;

			// Example at density 2 with a 1920 px display, a 50 px status bar and hMax 150:
			// 1920-50-150-88 = 1632, which is over 120, so the keyboard counts as shown. 150 is
			// under 110*2 = 220, so the compact layout is used.
			if( ( displayHight - statusBarHeight - hMax - actionBarHeight ) > KEYBORD_HEIGHT_MINIMUM){
				isSoftKeyShown = true;
			}

			if( isSoftKeyShown == true && hMax < (DIAPLAY_HEIGHT_MINIMUM * density) ) {
				if ( mIsSmallLayout == false ) {
					mIsSmallLayout = true;
					stateTansition(STATE_ENTER_PASSCODE);
				}
			}
		}

	};


	/**
	 * On Delete release, clears the field before this one and moves focus to it; the first field
	 * has none. Left and right D-pad keys are consumed, so focus cannot move sideways.
	 */
	private class PasscodeOnKeyListener implements View.OnKeyListener {
		EditText mOwnEditText;
		EditText mNextEditText;

		public PasscodeOnKeyListener(EditText own,EditText next) {
			mOwnEditText = own;
			mNextEditText = next;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;

			switch( keyCode ){
			case KeyEvent.KEYCODE_DEL:
				if( event.getAction() == KeyEvent.ACTION_UP ) {
					if ( mOwnEditText.isFocused() ) {
						if ( mNextEditText != null ) {
							mNextEditText.setText("");
							mNextEditText.requestFocus();
						}
					}
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				ret = true;
				break;

			default:
				break;
			}

			return ret;
		}

	};

	/**
	 * Stores each typed digit, shows an asterisk image for the slot, and moves focus to the next
	 * field.
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		boolean mSkipOnTextChangedTrig;
		int mIndex;
		EditText mOwnEditText;
		EditText mNextEditText;

		public PasscodeTextWatcher(int index,EditText own,EditText next) {
			mSkipOnTextChangedTrig = false;
			mIndex = index;
			mOwnEditText = own;
			mNextEditText = next;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {

			CompanionUtilLogUtil.d(TAG,"afterTextChanged:" + s.toString());

			// setText("*") below re-enters this method. The flag makes that nested call return at
			// once, so '*' is never stored as a digit.
			if ( mSkipOnTextChangedTrig == true ) {
				mSkipOnTextChangedTrig = false;
				return;
			}

			updateWarning();

			int id = getResources().getIdentifier("com_ralverio_companionutil_id_passcord_asterisk"+mIndex,"id",getPackageName());

			ImageView imageView = (ImageView) findViewById( id );

			if( s.length() == 0 ) {
				// An emptied field clears its slot back to 0 and hides the asterisk.
				mInputChars[mIndex-1] = 0;
				imageView.setVisibility(View.INVISIBLE);
			} else {
				// Only the first character is kept. Typing '7' in field 2 stores '7' at index 1,
				// shows '*', and focuses field 3.
				mInputChars[mIndex-1] = s.charAt(0);
				mSkipOnTextChangedTrig = true;
				mOwnEditText.setText("*");

				imageView.setVisibility(View.VISIBLE);

				// Keeps the cursor after the asterisk.
				mOwnEditText.setSelection(1);

				if( mNextEditText != null ) {
					mNextEditText.requestFocus();
				}
				// Every non-empty change tries to log in; it succeeds only once all four slots are
				// filled.
				onInputTextDone();
			}
		}
	};

}
