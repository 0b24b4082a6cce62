/*
 * Holds the outcome of one security check as three fixed flags (passed, checked, enabled) plus a
 * timestamp that can be set after construction.
 */
package com.zallador.talsec.security;

public class CheckResult {

    public final boolean mIsPassed;
    public final boolean mIsChecked;
    public final boolean mIsEnabled;

    /**
     * Stays null until setTimestamp is called.
     */
    public Long mTimestamp = null;

    public CheckResult(boolean isPassed, boolean isChecked, boolean isEnabled) {
        mIsPassed = isPassed;
        mIsChecked = isChecked;
        mIsEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public boolean isOk() {
        return mIsPassed;
    }

    public boolean isDetected() {
        return !mIsPassed;
    }

    /**
     * Reports an issue when any of the three flags is false, unlike isDetected, which looks only
     * at mIsPassed.
     */
    public boolean hasIssue() {
        return !mIsPassed || !mIsChecked || !mIsEnabled;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

}
