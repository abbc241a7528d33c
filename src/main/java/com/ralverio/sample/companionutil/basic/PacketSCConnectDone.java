/*
 * Parses or builds the 16-byte connect-done reply: the header, a result int at offset 8, and a
 * version int at offset 12 that is also read as two shorts. The parsing constructor rejects a
 * buffer whose size or ID does not match.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCConnectDone extends Packet {

	public static final int POSITION_RESULT = 8;
	public static final int POSITION_VERSION = 12;
	public static final int POSITION_MINOR_VERSION = 14;
	/**
	 * Here the major version comes before the minor version. Example: version 0x00010000 is stored
	 * as bytes 00 00 01 00, so getMajorVersion returns 0 and getMinorVersion returns 1.
	 */
	public static final int POSITION_MAJOR_VERSION = 12;

	public static final int SIZE_PACKET = 0x00000010;

	public PacketSCConnectDone(ByteBuffer byteBuffer) throws PacketException {
		// The caller's buffer is kept, not copied, and its byte order is switched to
		// little-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer = byteBuffer;
		super.checkPacket();
		// checkPacket has already matched the length field to the limit, so this check also
		// requires that field to be 16.
		if (byteBuffer.limit() != SIZE_PACKET) {
			throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
		}
		if (this.getID() != ID_SC_CONNECT_DONE) {
			throw new PacketException("ID is wrong");
		}
	}

	public PacketSCConnectDone(int result) {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer.putInt(SIZE_PACKET);// length
		mByteBufer.putInt(ID_SC_CONNECT_DONE);// id
		mByteBufer.putInt(result);// result
		// A built reply always carries this fixed version, whatever result is passed.
		mByteBufer.putInt(0x00010000);// version
	}

	int getResult() {
		return mByteBufer.getInt(POSITION_RESULT);
	}

	int getVersion() {
		return mByteBufer.getInt(POSITION_VERSION);
	}

	short getMajorVersion() {
		return mByteBufer.getShort(POSITION_MAJOR_VERSION);
	}

	short getMinorVersion() {
		return mByteBufer.getShort(POSITION_MINOR_VERSION);
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("result[" + this.getResult() + "],");
		strBuf.append("version[" + this.getVersion() + "]");
		return strBuf.toString();
	}

}
