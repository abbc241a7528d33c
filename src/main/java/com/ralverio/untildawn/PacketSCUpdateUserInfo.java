/*
 * Parses the user-information update: a 12-byte header, with the user count as the int at offset
 * 8, followed by one 44-byte record per user. The constructor checks size, ID and count in turn,
 * then calls updateUserInfo, which reads the records into the list that getUserInfo and toString
 * use. On return the buffer is cleared, so its position is 0 and its limit equals its capacity.
 */
package com.ralverio.untildawn;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * [OVERVIEW]
 * ユーザー情報変更のパケットクラスです。
 */
public class PacketSCUpdateUserInfo extends Packet {

	// ユーザー数を格納している位置
	private static final int POSITION_USER_COUNT = 8;

	// ユーザー1のID
	public static final int ID_USER_1 = 1;

	// ユーザー2のID
	public static final int ID_USER_2 = 2;

	// ユーザー3のID
	public static final int ID_USER_3 = 3;

	// ユーザー4のID
	public static final int ID_USER_4 = 4;

	// ユーザーの名前を格納しているサイズ
	private static final int SIZE_USER_INFO_NAME = 16;

	// ユーザー情報数値の合計サイズ(名前 + int値7個)
	private static final int SIZE_USER_INFO_PACKET = SIZE_USER_INFO_NAME + 4 * 7;

	// パケット本体の先頭サイズ
	private static final int SIZE_PACKET_HEADER = 12;

	// ユーザー情報リスト
	private ArrayList<GameUserInfo> mGameUserInfoList;

    /**
     * [OVERVIEW]
     * パケットバッファからインスタンスを生成します。
     *
     * @param  byteBuffer バイトバッファ
     * @throws PacketException パケットバッファの読み込み失敗
     */
	public PacketSCUpdateUserInfo(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        // Requiring more than 12 bytes guarantees the count at offset 8 can be read below. It also
        // rejects a count of zero, because 12 bytes is the only size that would match it.
        if (byteBuffer.limit() <= SIZE_PACKET_HEADER) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        // For example, 2 users need 12 + 2 × 44 = 100 bytes. A negative count gives a size of 12
        // or less, so it never matches a limit that is already above 12.
        int dataBodySize = (getUserCount() * SIZE_USER_INFO_PACKET) + SIZE_PACKET_HEADER;
        if (byteBuffer.limit() != dataBodySize) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        if (getID() != ID_SC_UPDATE_USER_INFO) {
            throw new PacketException("ID is wrong");
        }
        // This runs after the size match, so it still rejects a count such as 5 with a matching
        // 232-byte buffer, or a huge count whose multiplication overflows into a matching size.
        if (getUserCount() > 4) {
        	throw new PacketException("illegal userCount[" + getUserCount() + "]");
        }

        // This runs only after every check has passed, so each record offset read inside lies
        // within the limit.
        updateUserInfo();
    }

	/**
	 * [OVERVIEW]
	 * ユーザー数を取得します。
	 *
	 * @return ユーザー数
	 */
	int getUserCount() {
		return mByteBufer.getInt(POSITION_USER_COUNT);
	}

	/**
	 * [OVERVIEW]
	 * ユーザー情報を取得します。
	 *
	 * @return ユーザー情報
	 */
	ArrayList<GameUserInfo> getUserInfo() {
		return mGameUserInfoList;
	}

	/**
	 * [OVERVIEW]
	 * パケットからユーザー情報リストを作成します。
	 * ユーザーIDはパケット内の順番に1を足した値です。
	 */
	private void updateUserInfo() {

		mGameUserInfoList = new ArrayList<GameUserInfo>();

		ByteBuffer byteBuffer = mByteBufer;

		// ユーザー数分ループさせてユーザー情報格納
		for (int i = 0; i < getUserCount(); i++) {

			// User i starts at 12 + i × 44; for example, the second user (i = 1) starts at 56.
			int offset = SIZE_PACKET_HEADER+(i*SIZE_USER_INFO_PACKET);

			GameUserInfo gameUserInfo = new GameUserInfo();
			// IDs run from 1 to 4 in record order, matching ID_USER_1 through ID_USER_4.
			gameUserInfo.setUserId(i+1);
            String name = "";
            byte[] nameStrBytes = new byte[SIZE_USER_INFO_NAME];

            ((Buffer) byteBuffer).position(offset);
          	// The position was moved to the record start, so this relative read takes the 16 name
          	// bytes and leaves the position at the first int.
          	byteBuffer.get(nameStrBytes, 0, nameStrBytes.length);
            try {
                // All 16 bytes are decoded, so any zero padding after a shorter name stays in the
                // string.
                name = new String(nameStrBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

			gameUserInfo.setUserName(name);
            // The seven ints follow the name in this fixed order. Each read advances the position
            // by 4, ending exactly at the start of the next record.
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

	/**
	 * This iterates the list built in the constructor, so the list is never null once an instance
	 * exists.
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("userCount[" + getUserCount() + "],");
		for(GameUserInfo gameUserInfo: mGameUserInfoList) {
			strBuf.append("(" + gameUserInfo.getUserId() + ")userName[" + gameUserInfo.getUserName() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")status[" + gameUserInfo.getStatus() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")score[" + gameUserInfo.getScore() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")totalCount[" + gameUserInfo.getTargetTotalCount() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")remainCount[" + gameUserInfo.getTargetRemainCount() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")shootCount[" + gameUserInfo.getShootCount() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")hitCount[" + gameUserInfo.getHitCount() + "],");
			strBuf.append("(" + gameUserInfo.getUserId() + ")missCount[" + gameUserInfo.getMissCount() + "],");
		}
		return strBuf.toString();
	}
}
