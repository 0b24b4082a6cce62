/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package config;

// A request's configuration; nothing in it is read.
public final class Config {
}
