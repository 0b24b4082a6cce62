package tasks;

import android.content.Context;

import com.zallador.talsec.security.KillSwitchReceiver;
import com.zallador.talsec.security.SecurityInfoProvider;

/**
 * The runnables handed to a handler or an executor: id 25 loads the security info provider in the
 * background, id 26 is the kill that fires when a threat was not acknowledged in time.
 */
public final class DelayedKillTask implements Runnable {
    public final int id;
    public final Object first;
    public final Object second;

    public DelayedKillTask(int id, Object first, Object second) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.id) {
            case 25:
                SecurityInfoProvider.initialize((Context) this.first, (SecurityInfoProvider) this.second);
                return;
            default:
                KillSwitchReceiver.onAcknowledgeTimeout((String) this.first, (KillSwitchReceiver) this.second);
        }
    }
}
