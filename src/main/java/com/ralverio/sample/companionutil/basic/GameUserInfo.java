/*
 * Mutable record of one user's play state and counters. One int, mStatus, packs two fields: the
 * low 4 bits hold the play status and bits 4 to 7 hold the position. Example: status 0x23 gives
 * play status 3 (PLAY_STATUS_PLAYING_ME) and position 2.
 */
package com.ralverio.sample.companionutil.basic;

public class GameUserInfo {

	public static final int PLAY_STATUS_WAITING = 0;
	public static final int PLAY_STATUS_WAITING_ME = 1;
	public static final int PLAY_STATUS_PLAYING = 2;
	public static final int PLAY_STATUS_PLAYING_ME = 3;

	public static final int POSISION_STATUS_MAX = 3;

	/**
	 * The masks split mStatus; bits above bit 7 belong to neither field.
	 */
	private static final int STATUS_PLAY_MASK = 0x0f;
	private static final int STATUS_POSISION_MASK = 0xf0;

	/**
	 * Stays -1 until setUserId is called.
	 */
	private int mUserId = -1;

	private String mUserName = "";

	private int mStatus = 0;

	private int mScore = 0;

	private int mTargetTotalCount = 0;

	private int mTargetRemainCount = 0;

	private int mShootCount = 0;
	private int mHitCount = 0;
	private int mMissCount = 0;

	GameUserInfo() {

	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getPlayStatus() {
		return mStatus & STATUS_PLAY_MASK;
	}

	public int getPosisionStatus() {
		// Example: 0x1F2 & 0xF0 is 0xF0, and shifting right by 4 gives 15. Nothing here caps the
		// result at POSISION_STATUS_MAX.
		return (mStatus & STATUS_POSISION_MASK) >>> 4;
	}

	public void setStatus(int status) {
		// The whole packed value is stored unchecked, so callers must encode both fields
		// themselves.
		this.mStatus = status;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		this.mScore = score;
	}

	public int getTargetTotalCount() {
		return mTargetTotalCount;
	}

	public void setTargetTotalCount(int targetTotalCount) {
		this.mTargetTotalCount = targetTotalCount;
	}

	public int getTargetRemainCount() {
		return mTargetRemainCount;
	}

	public void setTargetRemainCount(int targetRemainCount) {
		this.mTargetRemainCount = targetRemainCount;
	}

	public int getShootCount() {
		return mShootCount;
	}

	public void setShootCount(int shootCount) {
		this.mShootCount = shootCount;
	}

	public int getHitCount() {
		return mHitCount;
	}

	public void setHitCount(int hitCount) {
		this.mHitCount = hitCount;
	}

	public int getMissCount() {
		return mMissCount;
	}

	public void setMissCount(int missCount) {
		this.mMissCount = missCount;
	}

}
