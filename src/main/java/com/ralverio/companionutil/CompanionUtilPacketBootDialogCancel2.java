/*
 * Encodes a dialog id as a 4-byte little-endian body for service command 29; dialog id 5 becomes
 * bytes 05 00 00 00.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Withdraws the boot confirmation with this dialog id (command 29).
 */
public class CompanionUtilPacketBootDialogCancel2 {
	private final byte[] mBody;

	public CompanionUtilPacketBootDialogCancel2(int dialogId) {
		mBody = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dialogId).array();
	}

	byte[] getBody() {
		return mBody;
	}
}
