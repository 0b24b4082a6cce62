/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

public final class AppInfo {
    public final String identifier;
    public final String name;

    public AppInfo(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }
}
