package com.zallador.talsec.security;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue of known emulator device profiles that EmulatorChecker matches the device's build
 * values against. Like {@link Indicators}, its entries stay hidden: the code gives it none.
 */
public final class DeviceProfileCatalog {
    public static final DeviceProfile[] PROFILES = new DeviceProfile[0];

    public final List<DeviceProfile> getMatchingProfiles() {
        ArrayList<DeviceProfile> matching = new ArrayList<>();
        for (DeviceProfile profile : PROFILES) {
            if (profile.matches()) {
                matching.add(profile);
            }
        }
        return matching;
    }

    public static final class DeviceProfile {
        public final String tag;
        public final String manufacturer;
        public final String model;
        public final String product;

        public DeviceProfile(String tag, String manufacturer, String model, String product) {
            this.tag = tag;
            this.manufacturer = manufacturer;
            this.model = model;
            this.product = product;
        }

        public boolean matches() {
            return manufacturer.equals(Build.MANUFACTURER) && model.equals(Build.MODEL) && product.equals(Build.PRODUCT);
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(tag, new JSONObject().put(manufacturer, model).put(product, Build.FINGERPRINT));
            } catch (JSONException ignored) {
            }
            return json;
        }
    }
}
