/*
 * Runs HostSession through JUnitCore outside surefire. It prints each failure's trace to standard
 * error and exits with 0 only when the run succeeded.
 */
package com.ralverio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs HostSession outside surefire (mvn exec:java@sample, exec:java@companion).
 */
public class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(HostSession.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.out.flush();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
