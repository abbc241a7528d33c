/*
 * Maps a result code to the error detail the library reports; the mapping returns the value
 * unchanged.
 */
package com.ralverio.companionutil;

/**
 * Result codes as the library reports them to its callers.
 */
public class CompanionUtilResult {

	/**
	 * The error detail for a login or boot result: the code itself, so that 255 shows as "C-FF"
	 * and -1 as "C-FFFFFFFF".
	 */
	public static int convertErrorCode(int result) {
		return result;
	}
}
