/*
 * Base for fixed-layout little-endian messages: a 4-byte length at offset 0, a 4-byte ID at offset
 * 4, then a body. Subclasses fill mByteBufer, either by building a new buffer or by wrapping a
 * received one. checkPacket validates received buffers. Server-to-client and client-to-server IDs
 * reuse the same numbers, so the packet class, not the ID alone, decides the meaning.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class Packet {

	public static final int ID_SC_CONNECT_DONE = 0x00000000;
	public static final int ID_SC_GAME_START = 0x00000001;
	public static final int ID_SC_GAME_END = 0x00000002;
	public static final int ID_SC_UPDATE_USER_INFO = 0x00000003;
	public static final int ID_SC_GAME_INFO_RESULT = 0x00000004;
	public static final int ID_SC_GAME_MAX = 0x000000FF;

	public static final int ID_RESULT_OK = 0x00000000;
	public static final int ID_RESULT_VERSION_MISMATCH = 0x00000001;
	public static final int ID_RESULT_ALREADY_CONNECTED = 0x00000002;

	public static final int ID_CS_CONNECT = 0x00000000;
	public static final int ID_CS_DISCONNECT = 0x00000001;
	public static final int ID_CS_CUSTOMIZE = 0x00000002;
	public static final int ID_CS_GAME_INFO_REQUEST = 0x00000003;

	public static final int ID_ERROR_NETWORK_DISCONNECT = -1;
	public static final int ID_ERROR_TIME_OUT = -2;

	/**
	 * @throws PacketException
	 */
	public void checkPacket() throws PacketException {

		// The absolute getInt calls depend on byte order. With little-endian order, the bytes 0C
		// 00 00 00 read as length 12.
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

		if (mByteBufer.limit() < 8) {
			throw new PacketException("Packet is too short: less than 8 byte");
		}
		// The length field must equal the buffer limit; a 12-byte buffer must carry 12 in its
		// first int.
		if (mByteBufer.limit() != this.length()) {
			throw new PacketException("Packet length differ to Length value");
		}
	}

	public static final int POSITION_LENGTH = 0x00000000;
	public static final int POSITION_ID = 0x00000004;

	protected ByteBuffer mByteBufer;

	/**
	 *@return パケットの長さ
	 */
	public int length() {
		return mByteBufer.getInt(POSITION_LENGTH);
	}

	/**
	 * @return パケットのID
	 */
	public int getID() {
		return mByteBufer.getInt(POSITION_ID);
	}

	/**
	 * @return パケットのバイト列
	 */
	public byte[] getByte() {
		// Returns the buffer's backing array itself, so changes to it change the packet.
		return mByteBufer.array();
	}

}
