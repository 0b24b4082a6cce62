package com.zallador.talsec.security;

public class CheckResult {

    public final boolean mIsFlagged;
    public final boolean mIsChecked;
    public final boolean mIsEnabled;

    public Long mTimestamp = null;

    public CheckResult(boolean isFlagged, boolean isChecked, boolean isEnabled) {
        mIsFlagged = isFlagged;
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
        return mIsFlagged;
    }

    public boolean isClean() {
        return !mIsFlagged;
    }

    public boolean hasIssue() {
        return !mIsFlagged || !mIsChecked || !mIsEnabled;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

}
