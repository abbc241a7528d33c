/*
 * Parses the session's boot result body into the result and the fields that name what started or
 * what is in the way. The session service builds it on its receiver thread and passes it on as
 * callback 13.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A boot result (callback 13) that also names the started title, or the one or two applications
 * in the way with the id of the dialog that confirms closing them.
 */
public class CompanionUtilPacketBootResult2 extends CompanionUtilPacketBootResult {
	private int mObstructionType;
	private int mObstructionDialogId;
	private String mBootTitleId;
	private String mBootTitleName;
	private String mObstructionTitleName;
	private String mObstructionTitleName2;

	public CompanionUtilPacketBootResult2(int result) {
		super(result);
	}

	/**
	 * From the body that the console sends: result, obstruction type and dialog id as
	 * little-endian ints, then the boot title id and name and the obstructing names, one a line.
	 */
	CompanionUtilPacketBootResult2(byte[] body) {
		// The superclass needs a value up front; the real result is read from the body below.
		super(0);
		ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		mResult = buffer.getInt();
		mObstructionType = buffer.getInt();
		mObstructionDialogId = buffer.getInt();
		// The text starts after the three ints, so the body must hold at least 12 bytes; the -1
		// limit keeps empty lines, which textOrNull turns into null.
		String[] texts = new String(body, 12, body.length - 12, StandardCharsets.UTF_8).split("\n", -1);
		// Missing lines also read as null: the text T1\nGame gives id T1, name Game and no
		// obstructing names.
		mBootTitleId = CompanionUtilSessionService.textOrNull(texts, 0);
		mBootTitleName = CompanionUtilSessionService.textOrNull(texts, 1);
		mObstructionTitleName = CompanionUtilSessionService.textOrNull(texts, 2);
		mObstructionTitleName2 = CompanionUtilSessionService.textOrNull(texts, 3);
	}

	public int getObstructionType() {
		return mObstructionType;
	}

	public int getObstructionDialogId() {
		return mObstructionDialogId;
	}

	public String getBootTitleId() {
		return mBootTitleId;
	}

	public String getBootTitleName() {
		return mBootTitleName;
	}

	public String getObstrunctionTitleName() {
		return mObstructionTitleName;
	}

	public String getObstrunctionTitleName2() {
		return mObstructionTitleName2;
	}
}
