/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import kotlin.jvm.functions.Function0;
import signals.SignalSet;

// A lambda of the component (id 6, the only one used): collects this device's signals and the app info.
public final class RequestSource implements Function0<Response> {
    private final Context context;

    public RequestSource(Context context, int id) {
        this.context = context;
    }

    // The identifier is the device's ANDROID_ID; the name ties this installation to it: package and first install time.
    @Override
    public Response invoke() {
        String identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = context.getPackageName();
        String name;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            name = packageName + ':' + info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            name = null;
        }
        return new Response(new SignalSet(context), new AppInfo(identifier, name));
    }
}
