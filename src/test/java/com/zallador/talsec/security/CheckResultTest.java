package com.zallador.talsec.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckResultTest {

    @Test
    public void failedPrimaryCheckIsReportedToTheApp() {
        CheckResult detected = new CheckResult(false, true, true);
        assertTrue(detected.isClean());
        assertTrue(detected.hasIssue());
    }

    @Test
    public void passedCheckIsNeitherReportedNorStored() {
        CheckResult passed = new CheckResult(true, true, true);
        assertFalse(passed.isClean());
        assertFalse(passed.hasIssue());
    }

    @Test
    public void failedSubCheckIsStoredButNotReported() {
        CheckResult partial = new CheckResult(true, false, true);
        assertFalse(partial.isClean());
        assertTrue(partial.hasIssue());
    }
}
