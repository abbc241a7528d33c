/*
 * Builds the 24-byte customize request: the header, then background color, shape, size and object
 * color as little-endian ints. Both colors are converted from ARGB to RGBA before they are stored.
 */
package com.ralverio.sample.companionutil.basic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSCustomize extends Packet {

	public static final int POSITION_BACKGROUND_COLOR = 8;

	public static final int POSITION_OBJECT_SHAPE = 0x0000000C;

	public static final int POSITION_OBJECT_SIZE = 0x00000010;

	public static final int POSITION_OBJECT_COLOR = 0x00000014;

	public static final int SIZE_PACKET = 24;

	public PacketCSCustomize(int backgroundColor, int objectShape,
			int objectSize, int objectColor) {
		mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
		mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
		mByteBufer.putInt(SIZE_PACKET);// length
		mByteBufer.putInt(ID_CS_CUSTOMIZE);// id
		mByteBufer.putInt(this.convertArgbToRgba(backgroundColor));// background color
		mByteBufer.putInt(objectShape);// shape
		mByteBufer.putInt(objectSize);// size
		mByteBufer.putInt(this.convertArgbToRgba(objectColor));// object color
	}

	/**
	 * The getters return the stored, converted values, not the ARGB values given to the
	 * constructor.
	 */
	int getBackgroundColor() {
		return mByteBufer.getInt(POSITION_BACKGROUND_COLOR);
	}

	int getObjectShape() {
		return mByteBufer.getInt(POSITION_OBJECT_SHAPE);
	}

	int getObjectSize() {
		return mByteBufer.getInt(POSITION_OBJECT_SIZE);
	}

	int getObjectColor() {
		return mByteBufer.getInt(POSITION_OBJECT_COLOR);
	}

	private int convertArgbToRgba(int argb) {
		// Rotates the int left by 8 bits. Example: 0xFF112233 becomes 0x11223300 | 0xFF =
		// 0x112233FF, which is written as bytes FF 33 22 11.
		return (argb << 8) | (argb >>> 24);
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("backgroundColor[" + this.getBackgroundColor() + "],");
		strBuf.append("objectShape[" + this.getObjectShape() + "],");
		strBuf.append("objectSize[" + this.getObjectSize() + "],");
		strBuf.append("objectColor[" + this.getObjectColor() + "]");
		return strBuf.toString();
	}

}
