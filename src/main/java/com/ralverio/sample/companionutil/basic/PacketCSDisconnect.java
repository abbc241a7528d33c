/*
 * Builds the 8-byte disconnect request, a header holding length 8 and ID_CS_DISCONNECT with no
 * body.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSDisconnect extends Packet {

	public static final int SIZE_PACKET = 8;

	public PacketCSDisconnect() {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer.putInt(SIZE_PACKET);// length
		mByteBufer.putInt(ID_CS_DISCONNECT);// id
	}

}
