/*
 * Wraps a received 12-byte game-info result whose body is one little-endian user count. A buffer
 * with the wrong size, length field or ID throws PacketException.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameInfoResult extends Packet {

	static final int POSITION_USER_COUNT = 8;

	static final int SIZE_PACKET = 12;

	public PacketSCGameInfoResult(ByteBuffer byteBuffer) throws PacketException {
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer = byteBuffer;
		super.checkPacket();
		if (byteBuffer.limit() != SIZE_PACKET) {
			throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
		}
		if (this.getID() != ID_SC_GAME_INFO_RESULT) {
			throw new PacketException("ID is wrong");
		}
	}

	int getUserCount() {
		// Example: body bytes 03 00 00 00 give a user count of 3.
		return mByteBufer.getInt(POSITION_USER_COUNT);
	}

}
