package callbacks;

import com.zallador.talsec.security.SecurityInfoProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import request.AppInfo;

/**
 * SecurityInfoProvider's lambda (id 6, the only one used): stores the app info that a device-fingerprint
 * request hands on, and so releases the provider's getters.
 */
public final class ProviderCallback implements Function1<AppInfo, Unit> {
    private final SecurityInfoProvider provider;

    public ProviderCallback(SecurityInfoProvider provider, int id) {
        this.provider = provider;
    }

    @Override
    public Unit invoke(AppInfo appInfo) {
        SecurityInfoProvider.storeResult(provider, appInfo);
        return Unit.INSTANCE;
    }
}
