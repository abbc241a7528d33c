/*
 * Parses a server-to-client user-info packet from a little-endian buffer into a list of
 * GameUserInfo records. The constructor checks the buffer size against the header's user count,
 * then the packet ID, then a limit of four users. Only after all of these pass does it decode each
 * record into the list that getUserInfo returns.
 */
package com.ralverio.sample.companionutil.basic;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * ゲームユーザ情報更新パケットクラス
 *
 */
public class PacketSCUpdateUserInfo extends Packet {

	private static final int POSITION_USER_COUNT	= 8;

	private static final int SIZE_PACKET_HEADER		= 4*3;
	private static final int SIZE_USER_INFO_NAME	= 16;
	/**
	 * Each user takes 44 bytes: a 16-byte name plus seven 4-byte ints, read in that order by
	 * updateUserInfo.
	 */
	private static final int SIZE_USER_INFO_PACKET	= SIZE_USER_INFO_NAME+4*7;

	public static final int ID_USER_1				= 1;
	public static final int ID_USER_2				= 2;
	public static final int ID_USER_3				= 3;
	public static final int ID_USER_4				= 4;

	private ArrayList<GameUserInfo> mGameUserInfoList;

	public PacketSCUpdateUserInfo(ByteBuffer packet)
			throws PacketException {

		// Set before any int is read; the caller's buffer itself is switched to little-endian.
		packet.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer  = packet;

		// ヘッダ チェック
		super.checkPacket();

		// パケットサイズチェック
		if ( packet.limit() <= SIZE_PACKET_HEADER ) {
			throw new PacketException( "illegal packet size[" + packet.limit() +"]" );
		}
		// Example: two users need exactly 12 + 2*44 = 100 bytes, so trailing bytes fail as well.
		int dataBodySize = SIZE_PACKET_HEADER + getUserCount() * SIZE_USER_INFO_PACKET;
		if ( packet.limit() != dataBodySize ) {
			LogUtil.d("Packet", "dataBodySize:"+dataBodySize );
			LogUtil.d("Packet", "getUserCount:"+getUserCount() );
			throw new PacketException( "illegal packet size[" + packet.limit() +"]" );
		}


		if ( getID() != Packet.ID_SC_UPDATE_USER_INFO ) {
			throw new PacketException( "ID is wrong" );
		}
		// A matching size still admits, for example, five users in 232 bytes, so the count is
		// capped here.
		if ( getUserCount() > 4  ) {
			throw new PacketException( "illegal userCount[" + getUserCount() + "]" );
		}
		updateUserInfo();
	}

	int getUserCount() {
		return mByteBufer.getInt(POSITION_USER_COUNT);
	}

	ArrayList<GameUserInfo> getUserInfo() {
		return mGameUserInfoList;
	}

	private void updateUserInfo() {

		mGameUserInfoList = new ArrayList<GameUserInfo>();
		ByteBuffer byteBuffer = mByteBufer;

		for( int index=0 ; index<getUserCount() ; index++ ) {
			// Example: index 1 starts at 12 + 44 = 56; its name fills bytes 56 to 71 and its ints
			// follow.
			int ofs = SIZE_PACKET_HEADER + index*SIZE_USER_INFO_PACKET;

			GameUserInfo gameUserInfo = new GameUserInfo();
			gameUserInfo.setUserId(index+1);

			final byte[]	nameStrBytes = new byte[SIZE_USER_INFO_NAME];
			String name = "";
			//在分析完包头和人数之后，经过缓冲区的长度来读取用户名称
			((Buffer) byteBuffer).position(ofs);
			byteBuffer.get( nameStrBytes, 0, nameStrBytes.length );

			try {
				// All 16 bytes are decoded, so padding after a short name stays in the string.
				name = new String( nameStrBytes,"UTF-8" );
			} catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}

			gameUserInfo.setUserName(name);
			gameUserInfo.setStatus(byteBuffer.getInt());
			gameUserInfo.setScore(byteBuffer.getInt());
			gameUserInfo.setTargetTotalCount(byteBuffer.getInt());
			gameUserInfo.setTargetRemainCount(byteBuffer.getInt());
			gameUserInfo.setShootCount(byteBuffer.getInt());
			gameUserInfo.setHitCount(byteBuffer.getInt());
			gameUserInfo.setMissCount(byteBuffer.getInt());

			mGameUserInfoList.add(gameUserInfo);
		}

		((Buffer) byteBuffer).clear();
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();

		strBuf.append( "userCount[" + getUserCount() + "]," );
		for( GameUserInfo gameUserInfo : mGameUserInfoList ) {
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "userName[" + gameUserInfo.getUserName() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "status[" + gameUserInfo.getStatus() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "score[" + gameUserInfo.getScore() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "totalCount[" + gameUserInfo.getTargetTotalCount() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "remainCount[" + gameUserInfo.getTargetRemainCount() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "shootCount[" + gameUserInfo.getShootCount() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "hitCount[" + gameUserInfo.getHitCount() + "]," );
			strBuf.append( "(" + gameUserInfo.getUserId() + ")" + "missCount[" + gameUserInfo.getMissCount() + "]," );
		}
		return strBuf.toString();
	}
}
