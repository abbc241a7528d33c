/*
 * Connect request: an 8-byte header with ID 0, then the minor and major versions as little-endian
 * shorts.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSConnect extends Packet {
	// ============================================
	// Constants
	// ============================================
	public static final int POSITION_VERSION = POSITION_ID
			+ Integer.SIZE / Byte.SIZE;
	public static final int POSITION_MAJOR_VERSION = POSITION_VERSION
			+ Short.SIZE / Byte.SIZE;
	/**
	 * Minor comes first, at offset 8, and major at 10, matching the put order in the constructor.
	 */
	public static final int POSITION_MINOR_VERSION = POSITION_VERSION;

	/**
	 * 4 + 4 + 2 * 2 = 12 bytes.
	 */
	public static final int SIZE_PACKET = Integer.SIZE / Byte.SIZE //Packet Length
	                                        + Integer.SIZE / Byte.SIZE //Packet ID 
	                                        + (Short.SIZE / Byte.SIZE)*2; //Packet Version


	// ============================================
	// Constructors
	// ============================================
	public PacketCSConnect(short major, short minor) {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

		mByteBufer.putInt(SIZE_PACKET);
		mByteBufer.putInt(ID_CS_CONNECT);
		mByteBufer.putShort(minor);
		mByteBufer.putShort(major);
	}

	// ============================================
	// Setter & Getter
	// ============================================

	int getVersion() {
		// Reads both shorts as one little-endian int with minor in the low half: major 1 and minor
		// 0 give 65536.
		return mByteBufer.getInt(POSITION_VERSION);
	}

	short getMajorVersion() {
		return mByteBufer.getShort(POSITION_MAJOR_VERSION);
	}

	short getMinorVersion() {
		return mByteBufer.getShort(POSITION_MINOR_VERSION);
	}

	// ============================================
	// Methods for/from SuperClass/Interfaces
	// ============================================
	@Override
	public String toString() {

		final StringBuffer strBuf = new StringBuffer();
		// Prints the combined int from getVersion, not the two parts.
		strBuf.append("version[" + getVersion() + "]");
		return strBuf.toString();
	}
}
