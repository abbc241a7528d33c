/*
 * Builds the 8-byte game-info request, a header holding length 8 and ID_CS_GAME_INFO_REQUEST with
 * no body.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSGameInfoRequest extends Packet {

	public static final int SIZE_PACKET = 8;

	public PacketCSGameInfoRequest() {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer.putInt(SIZE_PACKET);// size
		mByteBufer.putInt(ID_CS_GAME_INFO_REQUEST);// id
	}

}
