/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

public final class Request {
    // Computed once, by whichever reader comes first: the Response, or a kotlin Result.Failure with what the source threw.
    public final Lazy<Object> outcome;

    public Request(Function0<? extends Response> source) {
        this.outcome = LazyKt.<Object>lazy(() -> {
            try {
                return source.invoke();
            } catch (Throwable e) {
                return ResultKt.createFailure(e);
            }
        });
    }
}
