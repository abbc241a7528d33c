/*
 * Builds the 12-byte connect request: the header, then the minor version and the major version as
 * little-endian shorts.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSConnect extends Packet {

	public static final int POSITION_VERSION = 8;
	/**
	 * Minor sits at 8, before major at 10, so getVersion reads them as one int with major in the
	 * high 16 bits. Example: major 1 and minor 0 give 0x00010000.
	 */
	public static final int POSITION_MINOR_VERSION = 8;
	public static final int POSITION_MAJOR_VERSION = 10;

	public static final int SIZE_PACKET = 12;

	public PacketCSConnect(short major, short minor) {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer.putInt(SIZE_PACKET);// length
		mByteBufer.putInt(ID_CS_CONNECT);// id
		mByteBufer.putShort(minor);// minor version
		mByteBufer.putShort(major);// major version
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
		strBuf.append("version[" + this.getVersion() + "]");
		return strBuf.toString();
	}

}
