/*
 * A plain object, not an Activity, that connects its host CompanionActivity to the game server.
 * Initialise binds the companion service. When the bind result arrives as an activity result with
 * RESULT_OK, connectGame opens a CompanionGameSession, and its server packets come back as
 * Messages to GameHandler. GameHandler forwards text payloads to the host and from there to Unity.
 * Requests made while no session exists are stored in mPacketQueue, the list handed to each new
 * session. A failed bind, a refused connect or the service's disconnect message all lead to
 * AbortConnection, which returns the host to login and runs Cleanup.
 */
package com.ralverio.untildawn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TargetApi( Build.VERSION_CODES.GINGERBREAD )
public class CompanionConnectedActivity implements CompanionInterface {
	private static final String TAG = "CompanionConnectedActivity";

	private static final int REQUEST_CODE_OFFSET = 0x1001;

	private static final int REQUEST_OPEN_REMOTE_OSK	= 0x1102;
	private static final int REQUEST_BIND_SERVICE		= 0x1104;
	private static final int REQUEST_UNBIND_SERVICE		= 0x1105;
	private static final int REQUEST_SETTINGS			= 0x10001;

	/**
	 * Activityオブジェクト
	 */
	private Activity	mActivity;

	/**
	 * サーバアドレス
	 */
	private String		mServerAddress;
	
	/**
	 * The latest user list, replaced whole by each user-info update.
	 */
	private ArrayList<GameUserInfo> mGameUserInfoList = null;
	
	/**
	 * Packet queue
	 */
	protected List<Packet> mPacketQueue;

	/**
	 * Session管理クラス
	 */
	private CompanionGameSession mGameSession;

	/**
	 * CompanionUtilManager
	 */
	private CompanionUtilManager mCompanionManager;

	private ManagerReceiveHandler mCompanionManagerHandler;

	private GameHandler mGameHandler;
	
	// Constructor.
	public CompanionConnectedActivity( Activity currentActivity )
	{
		// The host must be a CompanionActivity; the cast on the next line registers this object as
		// its gameplay client.
		mActivity = currentActivity;
		((CompanionActivity)mActivity).SetGameplayClient( this );
		// Created once here, so queued requests outlive sessions and repeated Initialise calls.
		mPacketQueue = new LinkedList<Packet>();
	}
	
	public void Initialise( String IPAddress )
	{
		mServerAddress = IPAddress;
		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		
		mCompanionManagerHandler = new ManagerReceiveHandler(mActivity, this);
		// The handler keeps its own reference to this object, so a message from the manager can
		// abort the connection.
		mCompanionManager.bindService(mActivity, mCompanionManagerHandler);
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		
		// Only the bind result is handled; other request codes are ignored.
		switch (requestCode){
			case REQUEST_BIND_SERVICE :
				// 自動接続
				Integer resultBind = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
				if(resultBind.intValue() == Activity.RESULT_OK){
					connectGame(mServerAddress);
				}
				else
				{
					// 接続エラー
					AbortConnection();
					return;
				}
				break;
		}

	}

	// No view to update yet
	private synchronized void setView(){
	}

	// ゲームサーバー接続処理
	private void connectGame(String address)
	{
		Log.d(TAG, "METHOD CALL - connectGame(" + address + ")");
		
		// Closing any old session first leaves at most one session open; a new handler and session
		// are built each time.
		disconnectGame();
			{
			mGameHandler = new GameHandler(mActivity, this);
			mGameSession = new CompanionGameSession(address, mGameHandler);
			// The same queue object is given to every session, so requests stored while none
			// existed are handed to it.
			mGameSession.setPacketQueue(mPacketQueue);
			mGameSession.connect();
		}

	}

	// ゲームサーバー切断処理
	private void disconnectGame()
	{
		if( mGameSession != null )
		{
			mGameSession.disconnect();
			// Clearing the field makes later requests queue instead of sending.
			mGameSession = null;
		}

	}
	
	// Request the game state from the game
	public void requestGameState()
	{
		Log.d(TAG, "METHOD CALL - requestGameState()");

		// Requests made before the bind result arrives or after Cleanup land here.
		if(mGameSession == null)
		{
			// Store the request packet until the session is ready.
			Log.d(TAG, "OH NO! mGameSession is null! Adding request packet to queue.");
			PacketCSRequestGameState gameStateRequest = new PacketCSRequestGameState();			
			mPacketQueue.add(gameStateRequest);
		}
		else
		{		
			PacketCSRequestGameState gameStateRequest = new PacketCSRequestGameState();			
			mGameSession.send(gameStateRequest);
		}
	}
	
	public void sendDataSchema(String packedList)
	{
		if(mGameSession == null)
		{
			// Store the request packet until the session is ready.
			Log.d(TAG, "OH NO! mGameSession is null! Adding schema packet to queue.");
			PacketCSSendDataSchema schemaRequest = new PacketCSSendDataSchema(packedList);			
			mPacketQueue.add(schemaRequest);
		}
		else
		{		
			PacketCSSendDataSchema schemaRequest = new PacketCSSendDataSchema(packedList);
			mGameSession.send(schemaRequest);
		}
	}
	
	// No game settings are sent yet
	private void sendGameSettings(){
	}
	
	public void TriggerPhoneCall( String phoneID )
	{
		((CompanionActivity)mActivity).TriggerPhoneCall( phoneID );
	}
	
	public void ReceiveGameState( String gameDataString )
	{
		((CompanionActivity)mActivity).ReceiveGameState( gameDataString );
	}
	
	public void ReceivePlayerProfile( String profileDataString )
	{
		((CompanionActivity)mActivity).ReceivePlayerProfile( profileDataString );
	}
	
	public void ReceiveChapterEndEvents( String profileDataString )
	{
		((CompanionActivity)mActivity).ReceiveChapterEndEvents( profileDataString );
	}

	public void AbortConnection()
	{
		((CompanionActivity)mActivity).SwitchToLoginActivity();
	}
	
	public void Cleanup()
	{
		disconnectGame();
		
		// A failure in either step is printed and ignored, so unbind is still tried after a failed
		// disconnect. Initialise must have created the manager first.
		try {
			mCompanionManager.disconnect();
		} catch (CompanionUtilException e1) {
			e1.printStackTrace();
		}

		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Handles server packet messages, where what holds the packet ID and obj holds the packet, the
	 * same shape ProcGame.procPacket posts; unlisted IDs are ignored.
	 */
	private static class GameHandler extends ReceiveHandler {

		/**
		 * A strong reference to the owner; the Activity is held weakly by ReceiveHandler.
		 */
		private CompanionConnectedActivity Owner;
		
		public GameHandler(Activity activity, CompanionConnectedActivity newOwner) {
			super(activity);
			Owner = newOwner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Packet.ID_SC_CONNECT_DONE :
				{
					final PacketSCConnectDone packet = (PacketSCConnectDone)msg.obj;
					
					// Already connected counts as success; any other result aborts to login.
					if( packet.getResult() == Packet.ID_RESULT_OK || packet.getResult() == Packet.ID_RESULT_ALREADY_CONNECTED ) {
						Owner.setView();
						Owner.sendGameSettings();
					}
					else
					{
						Owner.AbortConnection();
					}
				}
				break;
				case Packet.ID_SC_UPDATE_USER_INFO :
				{
					final PacketSCUpdateUserInfo packet = (PacketSCUpdateUserInfo)msg.obj;
					// The packet's own list is kept, replacing the previous one.
					Owner.mGameUserInfoList = packet.getUserInfo();
					Owner.setView();
				}
				break;
				case Packet.ID_SC_GAME_START :
				case Packet.ID_SC_GAME_END :
				{
					Owner.setView();
				}
				break;
				case Packet.ID_SC_STARTPHONECALL :
				{
					final PacketSCPhoneCall packet = (PacketSCPhoneCall)msg.obj;
					// Each string payload goes to the host, which passes it on to Unity.
					Owner.TriggerPhoneCall(packet.getStateString());
				}
				break;
				case Packet.ID_SC_GAME_STATE :
				{
					final PacketSCGameState packet = (PacketSCGameState)msg.obj;
					Owner.ReceiveGameState(packet.getStateString());
				}
				break;
				case Packet.ID_SC_PLAYERPROFILE :
				{
					final PacketSCPlayerProfile packet = (PacketSCPlayerProfile)msg.obj;
					Owner.ReceivePlayerProfile(packet.getStateString());
				}
				break;
				case Packet.ID_SC_CHAPTERENDEVENTS :
				{
					final PacketSCChapterEndEvents packet = (PacketSCChapterEndEvents)msg.obj;
					Owner.ReceiveChapterEndEvents(packet.getStateString());
				}
			}
		}
	}
	
	/**
	 * Listens to the CompanionUtilManager bound in Initialise; every message other than the one
	 * below is ignored.
	 */
	private static class ManagerReceiveHandler extends ReceiveHandler {
		
		private CompanionConnectedActivity Owner;
		
		public ManagerReceiveHandler(Activity activity, CompanionConnectedActivity newOwner) {
			super(activity);
			Owner = newOwner;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Event gets called when this activity's meant to be disconnected
			case 512 :
			{
				Owner.AbortConnection();
			}
			break;
			default :
			break;
			}
		}
	}

}
