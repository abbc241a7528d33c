/*
 * Lets callers tell a discovery that failed to start apart from the other CompanionUtilException
 * cases.
 */
package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when discovery can't start.
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilDiscoveryException(String message) {
		super(message);
	}
}
