/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

import config.Config;

public final class RequestDefaults {
    public static final Config config = new Config();

    private RequestDefaults() {
    }
}
