/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package signals;

public final class Signal {
    public final String name;
    public final String value;

    public Signal(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
