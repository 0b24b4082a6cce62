package config;

import com.zallador.talsec.security.SecurityConfig;
import com.zallador.talsec.security.StringPair;

/**
 * The threat settings of a running instance: the watcher mail that reports go to and the first
 * alternative store the app may come from; the other settings keep their defaults.
 */
public final class DefaultThreatConfig implements SecurityConfig.ThreatConfig {
    public final String watcherMail;
    public final String alternativeStore;

    public DefaultThreatConfig(String watcherMail, String alternativeStore) {
        this.watcherMail = watcherMail;
        this.alternativeStore = alternativeStore;
    }

    @Override
    public String getWatcherMail() {
        return watcherMail;
    }

    @Override
    public StringPair getCallbackMode() {
        return null;
    }

    @Override
    public String getAlternativeStore() {
        return alternativeStore;
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }

    @Override
    public boolean isSignatureCheck() {
        return true;
    }

    @Override
    public boolean isEmulatorAllowed() {
        return false;
    }
}
