/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kotlin.jvm.functions.Function1;
import signals.Signal;
import signals.SignalSet;

public final class Response {
    public final SignalSet signals;
    public final AppInfo appInfo;

    public Response(SignalSet signals, AppInfo appInfo) {
        this.signals = signals;
        this.appInfo = appInfo;
    }

    // The fingerprint: SHA-256 (hex) of the formatted signals, one a line.
    public static String combine(Function1<? super Signal, String> formatter, List<Signal> signals) throws NoSuchAlgorithmException {
        StringBuilder text = new StringBuilder();
        for (Signal signal : signals) {
            text.append(formatter.invoke(signal)).append('\n');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
