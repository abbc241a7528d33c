/*
 * A single method carries both the result code and its optional data object.
 */
package com.ralverio.companionutil;

/**
 * Called on the main thread with a result of CompanionUtilSessionService.
 */
public interface ICompanionUtilSessionServiceCallback {
	void onResultReady(int result, Object data);
}
