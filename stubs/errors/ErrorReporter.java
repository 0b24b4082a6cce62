/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package errors;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    // The component's error sink: it only logs.
    public static void report(Throwable error) {
        Log.w("DeviceFingerprint", "request failed", error);
    }
}
