/*
 * Drives one connection to the game server and tracks its state in mState. procComand writes
 * client-to-server request packets to the socket manager and advances mState. procPacket updates
 * mState from server packets and forwards each handled one to mHandler as a Message, with the
 * packet ID in what and the packet in obj. States run from disconnect, to connecting on a connect
 * request, to connect on the server's connect-done, to playing on game start, and back to connect
 * on game end.
 */
package com.ralverio.sample.companionutil.basic;

import android.os.Handler;
import android.os.Message;

/**
 * ゲームサーバー接続処理プロシージャ
 *
 */
public class ProcGame extends Proc {

	private static final String TAG				= "ProcGame";

	/**
	 * 接続状態
	 */
	public static final int	STATE_DISCONNECT	= 0;
	/**
	 * mState starts at 0, which is STATE_DISCONNECT, because it is an unset int field, until a
	 * command or setState changes it.
	 */
	public static final int STATE_CONNECTING	= 1;
	public static final int STATE_CONNECT		= 2;
	public static final int STATE_PLAYING		= 3;

	/**
	 * Constructor
	 * @param handler メッセージ通知受信ハンドラ
	 */
	ProcGame(Handler handler) {
		super(handler);
	}

	@Override
	void procComand(int cmdID, Object object) {

		// setSocketManager must have been called first; unknown command IDs are ignored.
		switch( cmdID ){
			case Packet.ID_CS_CONNECT:	// 接続要求
				{
					PacketCSConnect packet = (PacketCSConnect)object;

					// リクエストを送信
					mGameSocketManager.write( packet.getByte() );

					// 状態変更
					mState = STATE_CONNECTING;
				}
				break;
			case Packet.ID_CS_DISCONNECT:	// 切断要求
				{
					PacketCSDisconnect packet = (PacketCSDisconnect)object;

					// リクエストを送信
					mGameSocketManager.write( packet.getByte() );

					// 状態変更
					mState = STATE_DISCONNECT;
				}
				break;
			case Packet.ID_CS_CUSTOMIZE:	// カスタマイズ
				{
					// Customize requests are dropped unless the session is connected or playing.
					if (( mState == STATE_CONNECT ) || ( mState == STATE_PLAYING ) ) {
						PacketCSCustomize packet = (PacketCSCustomize)object;

						// リクエストを送信
						mGameSocketManager.write( packet.getByte() );
					}
				}
				break;
			case Packet.ID_CS_GAME_INFO_REQUEST:	// ゲーム情報要求
				{
					PacketCSGameInfoRequest packet = (PacketCSGameInfoRequest)object;

					// リクエストを送信
					mGameSocketManager.write( packet.getByte() );
				}
				break;
		}
	}

	@Override
	void procPacket(Packet packet) {
		// Without a handler the packet is dropped before any state change.
		if( mHandler == null ) return;
		switch( packet.getID() ) {
		case Packet.ID_SC_CONNECT_DONE :
			{
				LogUtil.d( TAG, "Packet.ID_SC_CONNECT_DONE" );
				// Set whatever result code the packet carries; the receiving handler judges
				// success.
				mState = STATE_CONNECT;
				mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
			}
			break;
		case Packet.ID_SC_GAME_START :
			{
				LogUtil.d( TAG, "Packet.ID_SC_GAME_START" );
				mState = STATE_PLAYING;
				mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
			}
			break;
		case Packet.ID_SC_GAME_END :
			{
				LogUtil.d( TAG, "Packet.ID_SC_GAME_END" );
				mState = STATE_CONNECT;
				mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
			}
			break;
		case Packet.ID_SC_UPDATE_USER_INFO :
			{
				LogUtil.d( TAG, "Packet.ID_SC_UPDATE_USER_INFO" );
				mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
			}
			break;
		case Packet.ID_SC_GAME_INFO_RESULT :
			{
				LogUtil.d( TAG, "Packet.ID_SC_GAME_INFO_RESULT" );
				mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
			}
			break;
		}
	}
}
