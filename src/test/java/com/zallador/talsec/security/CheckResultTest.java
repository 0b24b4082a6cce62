package com.zallador.talsec.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckResultTest {

    @Test
    public void failedPrimaryCheckIsReportedToTheApp() {
        CheckResult detected = new CheckResult(false, true, true);
        assertTrue(detected.isDetected());
        assertTrue(detected.hasIssue());
    }

    @Test
    public void passedCheckIsNeitherReportedNorStored() {
        CheckResult passed = new CheckResult(true, true, true);
        assertFalse(passed.isDetected());
        assertFalse(passed.hasIssue());
    }

    @Test
    public void failedSubCheckIsStoredButNotReported() {
        CheckResult partial = new CheckResult(true, false, true);
        assertFalse(partial.isDetected());
        assertTrue(partial.hasIssue());
    }
}
