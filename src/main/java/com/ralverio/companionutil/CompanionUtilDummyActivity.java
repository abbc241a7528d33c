/*
 * Routes one companion request, chosen by the "request_code" extra, and ends by returning a result
 * to whoever started it. Code 256 binds the session service and then runs sign-in, discovery and
 * connecting activities in turn, while codes 261 to 263 hand the caller straight to a sign-in
 * activity. The chain steps run in onActivityResult, which needs the bound service. A result that
 * arrives before the binding is held in mActivityResult and replayed from onServiceConnected. The
 * outcome travels back as a CompanionUtilServerData under "ServerData", or as an error-3 result
 * when the network check fails.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as an invisible coordinator that starts other activities and receives their results, and
 * registers itself with the session service as its callback.
 */
public class CompanionUtilDummyActivity extends Activity implements ICompanionUtilSessionServiceCallback
{
	private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();

	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide the
	 * next step of the chain.
	 */
	private static final int COMMAMD_SIGNIN = 1;
	private static final int COMMAMD_DISCOVERY = 2;
	private static final int COMMAND_CONNECT = 3;
	private static final int COMMAND_START_GAME = 4;

	
	/**
	 * Set in onServiceConnected and cleared on disconnect or destroy; while it is null,
	 * onActivityResult defers its work instead of running it.
	 */
	private ICompanionUtilSessionService mSessionServiceIf = null;
	// Set while this activity holds a binding to the service, connected or not.
	private boolean mServiceBound = false;
	
	/**
	 * The value finally returned to the caller; discovery, the already-connected check or an empty
	 * placeholder may replace it along the way.
	 */
	private CompanionUtilServerData mServerData = null;
	
	/**
	 * At most one deferred child result; a newer one arriving before the binding overwrites the
	 * older.
	 */
	ActivityResult mActivityResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "onCreate start");

		// A null bundle means a first start; on recreation only request 256 is acted on again.
		if (savedInstanceState == null)
		{
			// A missing extra yields 0, which matches no case below, so nothing is started.
			int requestCode=getIntent().getIntExtra("request_code", 0);
			final int resultCode=getIntent().getIntExtra("result_code", 0);
			
			switch(requestCode){
			case 256:
				// The connect flow needs Wi-Fi, or an emulator, rather than any network, unlike
				// the sign-in codes below.
				if(!isWifiConnected()) {
					showConnectAndStartGameNetworkErrorDialog();
				}else{
					Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
					// Binding is asynchronous, so the flow continues in onServiceConnected; the
					// returned flag lets onDestroy unbind only what was actually bound.
					mServiceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
				}
				break;
			case 258:
			case 259:
			case 260:
				// Echoes the caller's result_code back unchanged; overriding the transition after
				// finish suppresses the exit animation.
				setResult(resultCode);
				finish();
				overridePendingTransition(0, 0);
				break;
				
			case 261:
			case 262:
				if(!isNetworkConnected(this)) {
					showSigninNetworkErrorDialog();
				}else{
					Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
					// FORWARD_RESULT makes the sign-in activity answer this activity's caller
					// directly, which is why this activity can finish at once.
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putExtra("request_code", requestCode);
					startActivity(intent);
					finish();
				}
				break;
			case 263:
				if(!isNetworkConnected(this)) {
					showSigninNetworkErrorDialog();
				}else{
					Intent intent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putExtra("request_code", requestCode);
					// Request 263 differs from 261 and 262 only in its target activity and the
					// forwarded "type" extra (default 0).
					intent.putExtra("type", getIntent().getIntExtra("type", 0));
					startActivity(intent);
					finish();
				}
				break;
			}
		}
		else
		{
			int requestCode=getIntent().getIntExtra("request_code", 0);
			switch(requestCode){
			case 256:
				Intent intentOrient = new Intent(this, CompanionUtilSessionService.class);
				// The previous instance unbound in onDestroy, so the recreated instance must bind
				// again to receive results.
				mServiceBound = bindService(intentOrient, mConnection, Context.BIND_AUTO_CREATE);

				break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
        boolean isCanceled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                {
                	CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
                    isCanceled = true;
                }
            }
        }
        if (!isCanceled)
        {
            isCanceled = super.dispatchKeyEvent(event);
        }
        return isCanceled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CompanionUtilLogUtil.d(TAG, "onResume()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy()");
		// Unregistering before unbinding stops the service from calling back into a destroyed
		// activity.
		if(mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
			mSessionServiceIf = null;
		}
		if(mServiceBound) {
			unbindService(mConnection);
			mServiceBound = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode["+requestCode+"]," + "resultCode[" + resultCode +"]");
		
		if (mSessionServiceIf == null) {
			// Kept until the service is bound, then replayed from onServiceConnected
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Cleared so a later onServiceConnected does not replay a result that has already been
		// handled.
		mActivityResult = null;
		
		switch (requestCode) {
		
		case COMMAMD_SIGNIN:
		{
			
			// Successful sign-in moves on to connecting; otherwise the caller gets empty server
			// data carrying the sign-in error, taken from "SigninData" if present, else the raw
			// result code, for example a cancel with no data gives error 0 and detail 0.
			if (resultCode == RESULT_OK) {
				
				doConnectAndStartGame();
			} 
			else 
			{
				
				mServerData = new CompanionUtilServerData(
						"", "", "", 0);
				
				CompanionUtilSigninData signinData=null;
				
				if(data!=null){
					Bundle extras = data.getExtras();
				
					if(extras!=null){
						signinData = (CompanionUtilSigninData) extras
								.getSerializable("SigninData");
					}
				}
				
				if(signinData!=null){
					mServerData.setError(signinData.getError());
					mServerData.setDetailError(signinData.getDetailError());
				}
				else
				{
				
					mServerData.setError(resultCode);
					mServerData.setDetailError(0);

				}
				
				setResultAndFinish();
			}
		}
			break;
		case COMMAMD_DISCOVERY:
		{
			// On success the server data goes to the service as command 1, and a connecting
			// activity in login mode is started; its result comes back as COMMAND_CONNECT.
			if (isDiscoverySuccess(data)) {
				
				ConcurrentHashMap<String,Object> map=new ConcurrentHashMap<String,Object>();
				map.put("ServerData", mServerData);
				
				mSessionServiceIf
						.serviceCommand(
								1,
								map);
				
				Intent i = new Intent(
						CompanionUtilDummyActivity.this,
						CompanionUtilConnectingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				
				i.putExtra(CompanionUtilConnectingActivity.KEY_START_MODE, CompanionUtilConnectingActivity.MODE_LOGIN);
				
				startActivityForResult(i, COMMAND_CONNECT);
			} else {
				// On failure mServerData already holds whatever isDiscoverySuccess left,
				// discovery's own data or an empty cancelled record, and that is what is returned.
				mSessionServiceIf
						.serviceCommand(
								22,
								null);
				setResultAndFinish();
			}
		}
			break;
		
		case COMMAND_CONNECT:
		{
			// A placeholder ensures the setters below have an object to write into.
			if(mServerData==null){
				mServerData = new CompanionUtilServerData(
						"", "", "", 0);
			}
			
			// Result codes: RESULT_OK copies the running app name and title ID (null when absent);
			// 3 copies the detail error; 101 restarts discovery; anything else returns a cancel.
			if(resultCode==RESULT_OK){
				
				if (data != null) {
					Bundle extras = data.getExtras();
					
						if(extras!=null){
							String runningAppName = extras.getString(CompanionUtilConnectingActivity.KEY_RUNNING_APP_NAME,null);
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = extras.getString(CompanionUtilConnectingActivity.KEY_CONNECTABLE_NP_TITLE_ID,null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
						}
				}
				mServerData.setError(RESULT_OK);
				mServerData.setDetailError(0);
				setResultAndFinish();
			}
			else if(resultCode == 3)
			{
				
				CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
				
				mServerData.setError(3);
				Bundle extras = data.getExtras();
				// getInt returns 0 when KEY_ERROR_DETAIL is absent.
				mServerData.setDetailError(extras.getInt(CompanionUtilConnectingActivity.KEY_ERROR_DETAIL));
				setResultAndFinish();
			}
			else if(resultCode==101)
			{
				// Marked cancelled first so the record is not left showing an earlier outcome; a
				// later discovery result replaces mServerData anyway.
				mServerData.setError(RESULT_CANCELED);
				mServerData.setDetailError(0);
				
				CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
				
				Intent discoveryIntent = new Intent(
						CompanionUtilDummyActivity.this,
						CompanionUtilDiscoveryActivity.class);
				discoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				startActivityForResult(discoveryIntent, COMMAMD_DISCOVERY);
			}
			else
			{
				mServerData.setError(RESULT_CANCELED);
				mServerData.setDetailError(0);
				setResultAndFinish();
			}
		}
			break;
		
		// Same branches as COMMAND_CONNECT, applied to the result of the start-game mode of the
		// connecting activity.
		case COMMAND_START_GAME:
		{
			if(mServerData==null){
				mServerData = new CompanionUtilServerData(
						"", "", "", 0);
			}
			
			if (resultCode == RESULT_OK) {
				
				if (data != null) {
					Bundle extras = data.getExtras();
					
						if(extras!=null){
							String runningAppName = extras.getString(
									CompanionUtilConnectingActivity.KEY_RUNNING_APP_NAME,null);
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = extras.getString(CompanionUtilConnectingActivity.KEY_CONNECTABLE_NP_TITLE_ID,null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
						}
				}
				mServerData.setError(RESULT_OK);
				mServerData.setDetailError(0);
				setResultAndFinish();
			} 
			else if(resultCode == 3)
			{
				CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
				mServerData.setError(3);
				Bundle extras = data.getExtras();
				mServerData.setDetailError(extras.getInt(CompanionUtilConnectingActivity.KEY_ERROR_DETAIL));
				setResultAndFinish();
			}
			else if(resultCode==101)
			{
				mServerData.setError(RESULT_CANCELED);
				mServerData.setDetailError(0);
				
				CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
				
				Intent discoveryIntent = new Intent(
						CompanionUtilDummyActivity.this,
						CompanionUtilDiscoveryActivity.class);
				discoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				startActivityForResult(discoveryIntent, COMMAMD_DISCOVERY);
			}
			else
			{
				mServerData.setError(RESULT_CANCELED);
				mServerData.setDetailError(0);
				setResultAndFinish();
			}
		}
			break;
		
		default:
			CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			break;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected()");

			// The cast holds only while the service runs in this process and hands back its local
			// binder.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
					.getService();
			mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);

			
			// A deferred result resumes the chain where it stopped instead of starting it again
			// from sign-in.
			if(mActivityResult!=null){
				onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
			}
			else
			{
				CompanionUtilStoreToken checkToken=CompanionUtilStoreToken.getInstance();
				// A stored access token lets the flow skip sign-in entirely.
				boolean isSignedIn=checkToken.hasAccessToken();
				
				if(isSignedIn)
				{
					doConnectAndStartGame();
				}
				else if(isNetworkConnected(CompanionUtilDummyActivity.this))
				{
					Intent intent = new Intent(
							CompanionUtilDummyActivity.this,
							CompanionUtilSigninActivity.class);
					// The sign-in result returns under COMMAMD_SIGNIN, where success leads on to
					// doConnectAndStartGame.
					startActivityForResult(intent, COMMAMD_SIGNIN);
				}
				else
				{
					
					showConnectAndStartGameNetworkErrorDialog();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if(mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
				mSessionServiceIf = null;
			}
		}
	};
	
	/**
	 * The activity result code is always RESULT_OK; the real outcome is the error field inside
	 * "ServerData", which callers must read.
	 */
	private void setResultAndFinish(){
		Intent returnintent = new Intent();

		returnintent.putExtra(
								"ServerData",
								mServerData);
		setResult(RESULT_OK, returnintent);
		CompanionUtilLogUtil.d(TAG,
				"setResult ServerData[" + mServerData.getName() + "]");
		finish();
	}
	
	/**
	 * The flag picks the payload type: ServerData for the request-256 flow and SigninData for the
	 * sign-in codes. Both carry error 3, the same detail value and result code 3.
	 */
	private void setNoNetworkResultAndFinish(boolean connectAndStartGame){
		
		if (connectAndStartGame)
		{
			Intent returnintent = new Intent();
			
			CompanionUtilServerData serverData = new CompanionUtilServerData(
					"", "", "", 0);
			
			serverData.setError(3);
			serverData.setDetailError(-2131228671);
			returnintent.putExtra("ServerData", serverData);
			setResult(3, returnintent);
			finish();
		}
		else
		{
			Intent returnintent = new Intent();
			
			CompanionUtilSigninData signinData = new CompanionUtilSigninData();
			signinData.setError(3);
			signinData.setDetailError(-2131228671);
			
			returnintent.putExtra("SigninData", signinData);
			setResult(3, returnintent);
			finish();
		}
	}

	static boolean isEmulator(){
		// Lets emulator builds pass the Wi-Fi check even without a Wi-Fi network.
		return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk");
	}
	
	/**
	 * Replaces mServerData with whatever discovery returned. Any exception, such as missing data,
	 * a missing extra or a wrong type, leaves empty server data with error RESULT_CANCELED (0),
	 * and returns false. Success needs error RESULT_OK (-1) and a bound service.
	 */
	private boolean isDiscoverySuccess(Intent data){
		
		boolean isSuccess=false;
		try {
			Bundle b = data.getExtras();
			mServerData = (CompanionUtilServerData) b
					.getSerializable("ServerData");
			CompanionUtilLogUtil.v(TAG, "getResult="
					+ mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult="
					+ mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult="
					+ mServerData.getPort());
			
			// Success needs both discovery's own RESULT_OK and the service, since the caller sends
			// a command to it next.
			if(mServerData.getError()==RESULT_OK
					&& mSessionServiceIf != null){
				isSuccess=true;
			}
		}
		catch (Exception e) {
			mServerData= new CompanionUtilServerData("", "", "", 0);
			mServerData.setError(RESULT_CANCELED);
			mServerData.setDetailError(0);
			isSuccess=false;
		}
	
		return isSuccess;
	}
	
	private void doConnectAndStartGame(){
	
			// Command 0 asks the service for the current session; a non-empty answer means a
			// console is already connected, so discovery is skipped and the game is started
			// directly.
			final String []returnAry = mSessionServiceIf
					.serviceCommand(
							0,
							null);
			
			final CompanionUtilStringArray result_get = new CompanionUtilStringArray(
					returnAry);
			
			if (!result_get.isEmpty()) {
				
				mServerData = result_get.getServerData();
				
				CompanionUtilLogUtil.v(TAG, "Already Connect");
				CompanionUtilLogUtil.v(TAG, "guid = "
						+ mServerData.getGuid());
				CompanionUtilLogUtil.v(TAG, "addr = "
						+ mServerData.getName());
				CompanionUtilLogUtil.v(TAG, "name = "
						+ mServerData.getIpAddress());
				CompanionUtilLogUtil.v(TAG, "port = "
						+ mServerData.getPort());
				CompanionUtilLogUtil.v(TAG, "status = "
						+ mServerData.getStatus());
				Intent i = new Intent(
						CompanionUtilDummyActivity.this,
						CompanionUtilConnectingActivity.class);
				i.putExtra(CompanionUtilConnectingActivity.KEY_START_MODE, CompanionUtilConnectingActivity.MODE_START_GAME);
				startActivityForResult(i, COMMAND_START_GAME);
			} else {
				
				CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
				
				Intent discoveryIntent = new Intent(
						CompanionUtilDummyActivity.this,
						CompanionUtilDiscoveryActivity.class);

				// The discovery result returns under COMMAMD_DISCOVERY and is checked by
				// isDiscoverySuccess.
				startActivityForResult(discoveryIntent, COMMAMD_DISCOVERY);
			}	
	}

	@Override
	public void onResultReady(int command, Object result) {
		CompanionUtilLogUtil.d(TAG, "onResultReady recv["+ command +"]");
	}

	private class ActivityResult {
		int requestCode;
		int resultCode;
		Intent data;
		
		ActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	};
	
	public static boolean isNetworkConnected(Context context) {
	    ConnectivityManager cm = 
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // Any connected active network counts, whatever its type.
	    return (networkInfo != null && networkInfo.isConnected());
	}

	private boolean isWifiConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // An emulator is accepted even with no active network at all.
        return ((networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                networkInfo.isConnected()) ||
                isEmulator());
	}
	
	
	private void showSigninNetworkErrorDialog(){

		// Strings are resolved by name at runtime; if a name is missing, getIdentifier gives 0 and
		// getString throws Resources.NotFoundException.
		String errStr=getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_error_network_connection", "string", this.getPackageName()));
		CompanionUtilAlertDialog builder = new CompanionUtilAlertDialog(this);
		
		builder.setMessage(errStr);
		
		
		// Both the OK button and cancelling send the no-network result and finish, so every way of
		// closing the dialog ends the activity.
		builder.setPositiveButton(getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_ok", "string", this.getPackageName())),
				new View.OnClickListener() {
					public void onClick(View v) {
						setNoNetworkResultAndFinish(false);
					}
				});
		
		
		builder.setOnCancelListener( 
		    new DialogInterface.OnCancelListener()
		    {
		        public void onCancel(DialogInterface dialog)
		        {
		        	setNoNetworkResultAndFinish(false);
		        }
		    }
		);
		builder.show();
	}

	private void showConnectAndStartGameNetworkErrorDialog(){
		
		String errStr=getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_error_network_connection", "string", this.getPackageName()));
		CompanionUtilAlertDialog builder = new CompanionUtilAlertDialog(this);
		builder.setMessage(errStr);
		
		builder.setPositiveButton(getResources().getString(getResources().getIdentifier("com_ralverio_companionutil_msg_ok", "string", this.getPackageName())),
				new View.OnClickListener() {
					public void onClick(View v) {
						// Passes true, so the caller receives a ServerData payload, matching the
						// request-256 flow that shows this dialog.
						setNoNetworkResultAndFinish(true);
					}
				});
		
		builder.setOnCancelListener( 
		    new DialogInterface.OnCancelListener()
		    {
		        public void onCancel(DialogInterface dialog)
		        {
		        	setNoNetworkResultAndFinish(true);
		        }
		    }
		);
		builder.show();
	}


}
