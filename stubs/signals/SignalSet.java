/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package signals;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

// The device's signals, each read from android.os.Build, Settings or PackageManager when first asked for.
public final class SignalSet {
    public final Lazy<Signal> firstSignal;
    public final Lazy<Signal> secondSignal;
    public final Lazy<Signal> thirdSignal;
    public final Lazy<Signal> fourthSignal;
    public final Lazy<Signal> fifthSignal;
    public final Lazy<Signal> sixthSignal;
    public final Lazy<Signal> seventhSignal;
    public final Lazy<Signal> eighthSignal;
    public final Lazy<Signal> ninthSignal;
    public final Lazy<Signal> tenthSignal;
    public final Lazy<Signal> eleventhSignal;
    public final Lazy<Signal> twelfthSignal;
    public final Lazy<Signal> thirteenthSignal;
    public final Lazy<Signal> fourteenthSignal;
    public final Lazy<Signal> fifteenthSignal;
    public final Lazy<Signal> sixteenthSignal;
    public final Lazy<Signal> seventeenthSignal;
    public final Lazy<Signal> eighteenthSignal;
    public final Lazy<Signal> nineteenthSignal;
    public final Lazy<Signal> twentiethSignal;
    public final Lazy<Signal> twentyFirstSignal;
    public final Lazy<Signal> twentySecondSignal;
    public final Lazy<Signal> twentyThirdSignal;
    public final Lazy<Signal> twentyFourthSignal;
    public final Lazy<Signal> twentyFifthSignal;
    public final Lazy<Signal> twentySixthSignal;
    public final Lazy<Signal> twentySeventhSignal;
    public final Lazy<Signal> twentyEighthSignal;
    public final Lazy<Signal> twentyNinthSignal;
    public final Lazy<Signal> thirtiethSignal;
    public final Lazy<Signal> thirtyFirstSignal;
    public final Lazy<Signal> thirtySecondSignal;
    public final Lazy<Signal> thirtyThirdSignal;
    public final Lazy<Signal> thirtyFourthSignal;
    public final Lazy<Signal> thirtyFifthSignal;
    public final Lazy<Signal> thirtySixthSignal;
    public final Lazy<Signal> thirtySeventhSignal;
    public final Lazy<Signal> thirtyEighthSignal;
    // Never null (its value may be): the list of system features.
    public final Lazy<Signal> extraSignal;

    public SignalSet(Context context) {
        firstSignal = signal("board", () -> Build.BOARD);
        secondSignal = signal("bootloader", () -> Build.BOOTLOADER);
        thirdSignal = signal("brand", () -> Build.BRAND);
        fourthSignal = signal("device", () -> Build.DEVICE);
        fifthSignal = signal("display", () -> Build.DISPLAY);
        sixthSignal = signal("fingerprint", () -> Build.FINGERPRINT);
        seventhSignal = signal("hardware", () -> Build.HARDWARE);
        eighthSignal = signal("host", () -> Build.HOST);
        ninthSignal = signal("id", () -> Build.ID);
        tenthSignal = signal("manufacturer", () -> Build.MANUFACTURER);
        eleventhSignal = signal("model", () -> Build.MODEL);
        twelfthSignal = signal("product", () -> Build.PRODUCT);
        thirteenthSignal = signal("radio", () -> Build.getRadioVersion());
        fourteenthSignal = signal("tags", () -> Build.TAGS);
        fifteenthSignal = signal("time", () -> String.valueOf(Build.TIME));
        sixteenthSignal = signal("type", () -> Build.TYPE);
        seventeenthSignal = signal("user", () -> Build.USER);
        eighteenthSignal = signal("abis", () -> String.join(",", Build.SUPPORTED_ABIS));
        nineteenthSignal = signal("release", () -> Build.VERSION.RELEASE);
        twentiethSignal = signal("sdk", () -> String.valueOf(Build.VERSION.SDK_INT));
        twentyFirstSignal = signal("incremental", () -> Build.VERSION.INCREMENTAL);
        twentySecondSignal = signal("codename", () -> Build.VERSION.CODENAME);
        twentyThirdSignal = signal("security_patch", () -> Build.VERSION.SECURITY_PATCH);
        twentyFourthSignal = signal("base_os", () -> Build.VERSION.BASE_OS);
        twentyFifthSignal = signal("soc_manufacturer", () -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : null);
        twentySixthSignal = signal("soc_model", () -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : null);
        twentySeventhSignal = signal("adb_enabled", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED));
        twentyEighthSignal = signal("development_settings_enabled", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
        twentyNinthSignal = signal("auto_time", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME));
        thirtiethSignal = signal("auto_time_zone", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
        thirtyFirstSignal = signal("data_roaming", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.DATA_ROAMING));
        thirtySecondSignal = signal("device_name", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
        thirtyThirdSignal = signal("stay_on_while_plugged_in", () -> Settings.Global.getString(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        thirtyFourthSignal = signal("default_input_method", () -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        thirtyFifthSignal = signal("accessibility_enabled", () -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
        thirtySixthSignal = signal("time_12_24", () -> Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));
        thirtySeventhSignal = signal("screen_off_timeout", () -> Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        thirtyEighthSignal = signal("font_scale", () -> Settings.System.getString(context.getContentResolver(), Settings.System.FONT_SCALE));
        extraSignal = LazyKt.lazy(() -> new Signal("features", features(context)));
    }

    // A signal that cannot be read, or has no value, is null.
    private static Lazy<Signal> signal(String name, Function0<String> read) {
        return LazyKt.lazy(() -> {
            try {
                String value = read.invoke();
                return value == null ? null : new Signal(name, value);
            } catch (RuntimeException e) {
                return null;
            }
        });
    }

    private static String features(Context context) {
        List<String> names = new ArrayList<>();
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
            if (feature.name != null) {
                names.add(feature.name);
            }
        }
        Collections.sort(names);
        return String.join(",", names);
    }
}
