/*
 * Wraps a received game-end notice. It is accepted only when the buffer is exactly 8 bytes,
 * carries length 8 and has ID ID_SC_GAME_END; otherwise a PacketException is thrown.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameEnd extends Packet {

	public static final int SIZE_PACKET = 8;

	public PacketSCGameEnd(ByteBuffer byteBuffer) throws PacketException {
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The caller's buffer is kept, not copied, and its byte order is changed.
		mByteBufer = byteBuffer;
		super.checkPacket();
		if (byteBuffer.limit() != SIZE_PACKET) {
			throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
		}
		if (this.getID() != ID_SC_GAME_END) {
			throw new PacketException("ID is wrong");
		}
	}

}
