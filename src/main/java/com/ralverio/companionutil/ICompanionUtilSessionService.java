/*
 * Commands go in as an int with an optional argument: serviceCommand answers at once with strings,
 * and callbacks registered here receive the later results.
 */
package com.ralverio.companionutil;

/**
 * What the library's screens ask of CompanionUtilSessionService. Results of commands that take
 * time come back through ICompanionUtilSessionServiceCallback.onResultReady.
 */
public interface ICompanionUtilSessionService {
	void registerCallback(ICompanionUtilSessionServiceCallback callback);

	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

	String[] serviceCommand(int command, Object data);
}
