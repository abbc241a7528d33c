/*
 * A Unity player activity that acts as the hub between Unity and the companion clients.
 * requestGameState and sendDataSchema pass straight to the gameplay client, and its results reach
 * Unity through UnitySendMessage to the MobileBridge object. MessageClient decides which client
 * receives activity results: SwitchToGameActivity points it at the gameplay client and
 * SwitchToLoginActivity points it back at the login client. Local notifications are scheduled with
 * AlarmManager under rising request codes. The server address and the next code survive recreation
 * through the saved-instance bundle.
 */
package com.ralverio.untildawn;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.Locale;

@TargetApi( Build.VERSION_CODES.GINGERBREAD )
public class CompanionActivity extends UnityPlayerActivity {
	protected static final String TAG		= "CompanionActivity";
	protected static final String KEY_DEVICE_ADDRESS = "address";
	protected static final String KEY_CURRENT_BADGE = "badge";

	/**
	 * Alarm request codes start here and rise by one per schedule. cancelAllNotifications reaches
	 * 12345 to 12354 and every code above them given since the last cancel.
	 */
	protected static int FIRST_NOTIFICATION_BADGE = 12345;
	protected static int MAX_NOTIFICATION_BADGE_COUNT = 10;
		
	// Change which activity you communicate with in order to transfer between their states
	protected CompanionInterface MessageClient = null;
	protected LoginActivity LoginClient = null;
	protected CompanionConnectedActivity GameplayClient = null;
	
	protected int currentBadge;
	
	/**
	 * サーバアドレス
	 */
	private String mServerAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// A fresh start has no address until SwitchToGameActivity sets one.
		if ( savedInstanceState != null )
		{
			mServerAddress = savedInstanceState.getString( KEY_DEVICE_ADDRESS );
		}
		else
		{
			mServerAddress = null;
		}
		
		super.onCreate(savedInstanceState);
		
		 // A recreated activity goes on from the saved request code, so pending alarms stay.
		 currentBadge = ( savedInstanceState != null ) ? savedInstanceState.getInt( KEY_CURRENT_BADGE, FIRST_NOTIFICATION_BADGE ) : FIRST_NOTIFICATION_BADGE;
	}
	
	public void cancelAllNotifications()
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		// Intent matching ignores extras, so this bare intent still reaches alarms that carry a
		// title and text. Example: after three schedules currentBadge is 12348, max(10, 3) is 10,
		// and codes 12345 to 12354 are cancelled.
		for (int i = 0; i < Math.max(MAX_NOTIFICATION_BADGE_COUNT, currentBadge - FIRST_NOTIFICATION_BADGE); i++)
		{
        PendingIntent intentToCancel = PendingIntent.getBroadcast(this, FIRST_NOTIFICATION_BADGE + i, intent, 0);
        alarmManager.cancel(intentToCancel);
		}

		// Restarting at the first code lets the next schedule reuse 12345.
		currentBadge = FIRST_NOTIFICATION_BADGE;
	}
	
	public void scheduleNotification(int secondsDelay, String text, String title)
	{
		// Store current time
		Calendar calendar = Calendar.getInstance();
		
		// Add the delay
		calendar.add(Calendar.SECOND, secondsDelay);
		
		// Prepare the alarm manager
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		
		// Add the message in as part of the notification
		Bundle b = new Bundle();
		b.putString( AlarmReceiver.NOTIFICATION_MESSAGE, text );
		b.putString( AlarmReceiver.NOTIFICATION_TITLE, title );
		intent.putExtras(b);
		
		// currentBadge as the request code keeps each alarm separate, since a repeated code would
		// replace the earlier alarm. Example: the first call after a cancel uses 12345 and leaves
		// currentBadge at 12346.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, currentBadge, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		currentBadge++;
	}
	
	public void requestLanguageAndRegion()
	{
		// The payload is the country and then the full locale, for example "US,en_US" for English
		// in the United States.
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_ReceiveLanguageAndRegion", Locale.getDefault().getCountry() + "," + Locale.getDefault().toString() );
	}
	
	// Request the game state from the game
	public void requestGameState()
	{
		Log.d(TAG, "METHOD CALL - requestGameState()");
		// GameplayClient must already be set; a CompanionConnectedActivity sets it when
		// constructed.
		GameplayClient.requestGameState();
	}
	
	public void sendDataSchema(String schema)
	{
		Log.d(TAG, "METHOD CALL - sendDataSchema - " + schema);
		GameplayClient.sendDataSchema(schema);
	}

	/**
	 * Empty override: the back key does nothing here.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	// Let this class know which of its sub-activities is the current receiver
	public void SetMessageClient( CompanionInterface newClient )
	{
		MessageClient = newClient;
	}
	
	public void SetLoginClient( LoginActivity newClient )
	{
		LoginClient = newClient;
		// The login client also becomes the receiver of activity results.
		MessageClient = newClient;
	}
	
	public void SetGameplayClient( CompanionConnectedActivity newClient )
	{
		GameplayClient = newClient;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( MessageClient != null )
		{
			// With no receiver set, the result is dropped.
			MessageClient.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	public void SwitchToGameActivity( String serverIPAddress )
	{
		mServerAddress = serverIPAddress;
		// Routed before Initialise, so the activity results that follow, such as the bind-service
		// result, reach the gameplay client.
		MessageClient = GameplayClient;
		GameplayClient.Initialise( serverIPAddress );
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_SENLogin_Success", "" );
	}
	
	public void SwitchToLoginActivity()
	{
		// Cleanup disconnects the game session and the companion service before results are routed
		// back to login.
		GameplayClient.Cleanup();		
		MessageClient = LoginClient; 
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_SENLogin_Disconnect", "" );
	}

	public void TriggerPhoneCall( final String callID )
	{
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_TriggerPhoneCall", callID );
	}
	
	public void ReceiveGameState( final String stateString )
	{
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_ReceiveGameState", stateString );
	}
	
	public void ReceivePlayerProfile( final String stateString )
	{
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_ReceivePlayerProfile", stateString );
	}
	
	public void ReceiveChapterEndEvents( final String stateString )
	{
		UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_ReceiveChapterEndEvents", stateString );
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate.
		outState.putString( KEY_DEVICE_ADDRESS, mServerAddress );
		outState.putInt( KEY_CURRENT_BADGE, currentBadge );
	}
}
