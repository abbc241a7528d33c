/*
 * Wraps a possibly null array, treated as empty, and reads it by position. of and getServerData
 * are two halves of one layout, so a field added to one must go at the same index in the other.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the string arrays that CompanionUtilSessionService.serviceCommand returns: a number, a
 * list, or a console's fields in the order that of(CompanionUtilServerData) writes them.
 */
public class CompanionUtilStringArray {
	private final String[] mArray;

	public CompanionUtilStringArray(String[] array) {
		mArray = (array == null) ? new String[0] : array;
	}

	static String[] of(CompanionUtilServerData data) {
		return new String[] { data.getName(), data.getGuid(), data.getIpAddress(),
				Integer.toString(data.getPort()), Integer.toString(data.getStatus()),
				data.getRunningAppTitleId(), data.getRunningAppName() };
	}

	public boolean isEmpty() {
		return mArray.length == 0;
	}

	public CompanionUtilServerData getServerData() {
		// Needs all seven elements: a shorter array throws ArrayIndexOutOfBoundsException, and a
		// port or status that is not a decimal number throws NumberFormatException.
		CompanionUtilServerData data = new CompanionUtilServerData(mArray[0], mArray[1], mArray[2], getInt(3));
		data.setStatus(getInt(4));
		data.setRunningAppTitleId(mArray[5]);
		data.setRunningAppName(mArray[6]);
		return data;
	}

	/**
	 * 0 when the element is missing.
	 */
	public int getInt(int index) {
		// Only an index past the end gives 0; an element that is present but not a number throws
		// NumberFormatException, and a negative index throws.
		return (index < mArray.length) ? Integer.parseInt(mArray[index]) : 0;
	}

	public ArrayList<String> get() {
		// Returns a new list, so callers may change it without touching mArray.
		return new ArrayList<String>(Arrays.asList(mArray));
	}
}
