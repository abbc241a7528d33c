/*
 * Plain holder for one user's game info: ID, name, score, target and shot counts. It also keeps a
 * status int that packs two small fields, read back through masks.
 */
package com.ralverio.untildawn;

public class GameUserInfo {

    // playStatus
    public static final int PLAY_STATUS_WAITING = 0;
    public static final int PLAY_STATUS_WAITING_ME = 1;
    public static final int PLAY_STATUS_PLAYING = 2;
    public static final int PLAY_STATUS_PLAYING_ME = 3;
    
    // posisionStatus
    public static final int POSISION_STATUS_MAX = 3;

    /**
     * Bits 0-3 hold the play status, one of the PLAY_STATUS values; bits 4-7 hold the position
     * status.
     */
    private static final int STATUS_PLAY_MASK = 0x0F;
    private static final int STATUS_POSISION_MASK = 0xF0;

    /**
     * Stays -1 until setUserId is called; the other counters start at 0 and the name starts empty.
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
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Example: status 0x23 gives play status 3, PLAY_STATUS_PLAYING_ME.
     */
    public int getPlayStatus() {
        return mStatus & STATUS_PLAY_MASK;
    }

    /**
     * Example: status 0x23 masks to 0x20, which shifts right by 4 to position status 2; bits above
     * 7 are ignored.
     */
    public int getPosisionStatus() {
        return (mStatus & STATUS_POSISION_MASK) >>> 4;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
    }

    public int getTargetTotalCount() {
        return mTargetTotalCount;
    }

    public void setTargetTotalCount(int targetTotalCount) {
        mTargetTotalCount = targetTotalCount;
    }

    public int getTargetRemainCount() {
        return mTargetRemainCount;
    }

    public void setTargetRemainCount(int targetRemainCount) {
        mTargetRemainCount = targetRemainCount;
    }

    public int getShootCount() {
        return mShootCount;
    }

    public void setShootCount(int shootCount) {
        mShootCount = shootCount;
    }

    public int getHitCount() {
        return mHitCount;
    }

    public void setHitCount(int hitCount) {
        mHitCount = hitCount;
    }

    public int getMissCount() {
        return mMissCount;
    }

    public void setMissCount(int missCount) {
        mMissCount = missCount;
    }
}
