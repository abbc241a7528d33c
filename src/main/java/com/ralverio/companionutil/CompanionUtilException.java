/*
 * The base checked exception of the library; its subclasses narrow the cause, and the message
 * names the precondition that failed.
 */
package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when a request can't be made, for example while its service is not bound.
 */
public class CompanionUtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompanionUtilException(String message) {
		super(message);
	}
}
