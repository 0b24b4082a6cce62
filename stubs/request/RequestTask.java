/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

import fallback.FallbackInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RequestTask implements Function0<Unit> {
    private final Request request;
    private final Function1<? super AppInfo, Unit> onSuccess;
    private final Function1<? super AppInfo, Unit> onFailure;

    public RequestTask(Request request, Function1<? super AppInfo, Unit> onSuccess, Function1<? super AppInfo, Unit> onFailure) {
        this.request = request;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    // Hands on the request's app info, or the fallback when the request failed: one call per run.
    @Override
    public Unit invoke() {
        Object outcome = request.outcome.getValue();
        AppInfo appInfo = outcome instanceof Response ? ((Response) outcome).appInfo : null;
        if (appInfo != null) {
            onSuccess.invoke(appInfo);
        } else {
            onFailure.invoke(FallbackInfo.empty);
        }
        return Unit.INSTANCE;
    }
}
