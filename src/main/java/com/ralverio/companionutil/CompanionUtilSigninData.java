/*
 * Holds the two result codes of a sign-in in one Serializable object so that it can travel as an
 * Intent extra: getError gives the main code and getDetailError a finer one.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * The outcome of a sign-in, returned as the "SigninData" extra. Error -1 (Activity.RESULT_OK) is
 * success.
 */
public class CompanionUtilSigninData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mError;
	private int mDetailError;

	public int getError() {
		return mError;
	}

	public void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public void setDetailError(int detailError) {
		mDetailError = detailError;
	}
}
