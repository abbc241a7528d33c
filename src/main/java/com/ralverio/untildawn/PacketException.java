/*
 * Checked exception thrown when a packet's length or ID does not match.
 */
package com.ralverio.untildawn;

public class PacketException extends Exception {
    private static final long serialVersionUID = -8428991981200772523L;

    public PacketException(final String message) {
        super(message);
    }
}
