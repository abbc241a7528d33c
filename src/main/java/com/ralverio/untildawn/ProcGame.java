/*
 * Bridges the game connection and the handler. procComand writes outgoing client packets through
 * the socket manager, and procPacket forwards received server packets to the handler; both update
 * the shared mState. A connect command sets the state to connecting, a connect-done or game-end
 * packet sets it to connected, game start sets it to playing, and a disconnect command sets it
 * back to disconnected.
 */
package com.ralverio.untildawn;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * [DESC]
 * ゲームプレイ用のスレッド処理プロセスクラスです。
 */
public class ProcGame extends Proc {
    // デバッグタグ
    private static final String TAG = "ProcGame";

    // 切断状態のスレッド処理ステータス
    public static final int STATE_DISCONNECT = 0;
    // 接続中のスレッド処理ステータス
    public static final int STATE_CONNECTING = 1;
    // 接続完了のスレッド処理ステータス
    public static final int STATE_CONNECT = 2;
    // ゲームプレイ中のスレッド処理ステータス
    public static final int STATE_PLAYING = 3;

    /**
     * [OVERVIEW]
     * インスタンスを生成します。
     *
     * @param  handler 待ち受けに使用するハンドラ
     */
    ProcGame(Handler handler) {
        super(handler);
    }

    @Override
    void procComand(int command, Object object) {

        // object.toString() is called unconditionally, so a null object throws here before any
        // command is handled.
        Log.d(TAG, "METHOD CALL - procComand(" + command + ", " + object.toString() + ")");
        switch (command) {
            case Packet.ID_CS_CONNECT :
                // The object must be the packet class that matches the command ID; otherwise the
                // cast throws ClassCastException.
                PacketCSConnect packetCSConnect = (PacketCSConnect)object;
                mGameSocketManager.write(packetCSConnect.getByte());
                // The state changes only after write returns, so if the write throws, the previous
                // state is kept.
                mState = STATE_CONNECTING;
                break;
            case Packet.ID_CS_DISCONNECT :
                PacketCSDisconnect packetCSDisconnect = (PacketCSDisconnect)object;
                mGameSocketManager.write(packetCSDisconnect.getByte());
                mState = STATE_DISCONNECT;
                break;
            // Schema and game-state requests are written without changing mState, and unknown
            // commands fall through and are ignored.
            case Packet.ID_CS_SEND_DATA_SCHEMA :
                PacketCSSendDataSchema packetCSSendDataSchema = (PacketCSSendDataSchema)object;
                mGameSocketManager.write(packetCSSendDataSchema.getByte());
                Log.d(TAG, "Sending packet : " + packetCSSendDataSchema.getByte());
                break;
            case Packet.ID_CS_REQUEST_GAME_STATE:
                PacketCSRequestGameState packetCSRequestGameState = (PacketCSRequestGameState)object;
                mGameSocketManager.write(packetCSRequestGameState.getByte());
                break;
        }
    }

    @Override
    //受信したパケットをIDをメッセージ種別としてハンドラに送信する
    void procPacket(Packet packet) {
        // With no handler, the packet is dropped and mState is left unchanged, even for
        // connect-done or game-start packets.
        if( mHandler != null ) {
            switch (packet.getID()) {
                case Packet.ID_SC_CONNECT_DONE:
                    mState = STATE_CONNECT;
                    // Message.obtain sets what to the packet ID and obj to the packet itself, so
                    // the receiver can tell packet types apart by ID and read the packet from obj.
                    mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
                    break;
                case Packet.ID_SC_GAME_END:
                    // Game end sets the state to connected, the same value as connect-done, not to
                    // disconnected.
                    mState = STATE_CONNECT;
                    mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
                    break;
                case Packet.ID_SC_GAME_START:
                    mState = STATE_PLAYING;
                    mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
                    break;
                // These packets are forwarded without changing mState; any other ID is dropped
                // silently.
                case Packet.ID_SC_UPDATE_USER_INFO:
                case Packet.ID_SC_STARTPHONECALL:
                case Packet.ID_SC_GAME_STATE:
                case Packet.ID_SC_PLAYERPROFILE:
                case Packet.ID_SC_CHAPTERENDEVENTS:
                    mHandler.sendMessage(Message.obtain(mHandler, packet.getID(), packet));
                    break;
                default:
                    break;
            }
        }
    }

}
