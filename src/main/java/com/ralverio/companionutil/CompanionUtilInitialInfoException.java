/*
 * Reports the initial info precondition: either the service refused a second set, or discovery
 * started before any set.
 */
package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when the initial info is set twice, or missing.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilInitialInfoException(String message) {
		super(message);
	}
}
