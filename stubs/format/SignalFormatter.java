/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package format;

import kotlin.jvm.functions.Function1;
import signals.Signal;

// A lambda of the component (id 2, the only one used): writes one signal as "name=value".
public final class SignalFormatter implements Function1<Signal, String> {
    public SignalFormatter(int id) {
    }

    @Override
    public String invoke(Signal signal) {
        return signal.name + '=' + signal.value;
    }
}
