/*
 * Builds the body of service command 24: dialog id and boot type as little-endian ints, then the
 * title ids joined by newlines in UTF-8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Asks the console to start one of the titles (command 24). A dialog id other than 0 confirms
 * closing the applications that an earlier answer named.
 */
public class CompanionUtilPacketBootRequest2 {
	private final byte[] mBody;

	public CompanionUtilPacketBootRequest2(int dialogId, int bootType, ArrayList<String> titleIds) {
		// No trailing newline: [A, B] gives 3 text bytes and an 11-byte body, and an empty list
		// gives 8 bytes.
		byte[] text = String.join("\n", titleIds).getBytes(StandardCharsets.UTF_8);
		mBody = ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(dialogId).putInt(bootType).put(text).array();
	}

	byte[] getBody() {
		return mBody;
	}
}
