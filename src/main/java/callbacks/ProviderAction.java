package callbacks;

import com.zallador.talsec.security.AutomationDetector;
import com.zallador.talsec.security.CheckResult;
import com.zallador.talsec.security.ExternalInputCoroutine;
import com.zallador.talsec.security.HookProbeCheck;
import com.zallador.talsec.security.KeyStoreManager;

import kotlin.jvm.functions.Function0;

/**
 * The check lambdas that capture only their owner: id 4 re-runs the automation check after
 * external input, id 5 is the key store status, id 16 the hook probe.
 */
public final class ProviderAction implements Function0<CheckResult> {
    public final Object owner;
    public final int id;

    public ProviderAction(Object owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public CheckResult invoke() {
        switch (this.id) {
            case 4:
                return ExternalInputCoroutine.evaluateExternalInput((AutomationDetector) this.owner);
            case 5:
                return KeyStoreManager.evaluateStatus((KeyStoreManager) this.owner);
            default:
                return ((HookProbeCheck) this.owner).buildResult();
        }
    }
}
