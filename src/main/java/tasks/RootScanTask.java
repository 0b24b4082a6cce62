package tasks;

import android.content.Context;

import com.zallador.talsec.security.CheckResult;
import com.zallador.talsec.security.RootDetector;

import kotlin.jvm.functions.Function0;

/** The root scans that the timed runner runs: id 0 is the full scan, id 1 the quick scan. */
public final class RootScanTask implements Function0<CheckResult> {
    public final RootDetector detector;
    public final Context context;
    public final int id;

    public RootScanTask(RootDetector detector, Context context, int id) {
        this.detector = detector;
        this.context = context;
        this.id = id;
    }

    @Override
    public CheckResult invoke() {
        switch (this.id) {
            case 0:
                return this.detector.runFullScan(this.context);
            default:
                return this.detector.runQuickScan(this.context);
        }
    }
}
