/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    // Runs requests off the caller's thread; its thread does not keep the process alive.
    public static final ExecutorService service = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "device-fingerprint");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }
}
