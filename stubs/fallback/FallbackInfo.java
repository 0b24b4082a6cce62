/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package fallback;

import request.AppInfo;

public final class FallbackInfo {
    // The app info handed on when a request fails.
    public static final AppInfo empty = new AppInfo(null, null);

    private FallbackInfo() {
    }
}
