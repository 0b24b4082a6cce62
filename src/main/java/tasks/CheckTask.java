package tasks;

import android.content.Context;

import com.zallador.talsec.security.AutomationDetector;
import com.zallador.talsec.security.CheckResult;
import com.zallador.talsec.security.DebugSettingsCheck;
import com.zallador.talsec.security.GlobalSettingCheck;
import com.zallador.talsec.security.AppCloneDetector;
import com.zallador.talsec.security.DebuggerCheck;
import com.zallador.talsec.security.InstallerIntegrityCheck;
import com.zallador.talsec.security.WifiSecurityChecker;

import kotlin.jvm.functions.Function0;

/**
 * The check lambdas that the timed runner runs: the id picks the check, which gets the owner and
 * the context that were captured.
 */
public final class CheckTask implements Function0<CheckResult> {
    public final int id;
    public final Object owner;
    public final Object context;

    public CheckTask(int id, Object owner, Object context) {
        this.id = id;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public CheckResult invoke() {
        switch (this.id) {
            case 4:
                return AppCloneDetector.evaluate((AppCloneDetector) this.owner, (Context) this.context);
            case 5:
                return DebuggerCheck.evaluate((DebuggerCheck) this.owner, (Context) this.context);
            case 6:
                return AutomationDetector.runChecks((AutomationDetector) this.owner, (Context) this.context);
            case 7:
                return GlobalSettingCheck.buildResult((GlobalSettingCheck) this.owner, (Context) this.context);
            case 8:
                return InstallerIntegrityCheck.evaluate((InstallerIntegrityCheck) this.owner, (Context) this.context);
            case 11:
                return WifiSecurityChecker.createResult((WifiSecurityChecker) this.owner, (Context) this.context);
            default:
                return DebugSettingsCheck.evaluate((DebugSettingsCheck) this.owner, (Context) this.context);
        }
    }
}
