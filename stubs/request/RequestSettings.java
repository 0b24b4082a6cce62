/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

public final class RequestSettings {
    // The request mode; the component has only the default one.
    public static int mode = 0;

    private RequestSettings() {
    }
}
