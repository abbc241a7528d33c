/*
 * Checked exception thrown when a received buffer fails a packet class's length or ID checks.
 */
package com.ralverio.sample.companionutil.basic;

public class PacketException extends Exception {
	private static final long serialVersionUID = -8428991981200772523L;

	public PacketException(String string) {
		super(string);
	}

}
