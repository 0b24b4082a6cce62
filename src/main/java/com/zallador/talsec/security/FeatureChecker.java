package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells whether this device has a hardware-backed key store. It keeps a test key in the key store
 * and asks whether the key lives in secure hardware; when the key store can't be used, it falls
 * back on the system features that the device declares.
 */
public final class FeatureChecker {
    public final Context context;

    public FeatureChecker(Context context) {
        this.context = context;
    }

    public DetectionState evaluate() {
        try {
            SecureKeyStore keyStore = KeyStoreFactory.INSTANCE.createProvider();
            if (!keyStore.isValid()) {
                keyStore.create();
            }
            return keyStore.isInsideSecureHardware() ? DetectionState.PositiveState.INSTANCE : DetectionState.NegativeState.INSTANCE;
        } catch (Exception e) {
            return declaresHardwareKeyStore() ? DetectionState.FeatureState.INSTANCE : DetectionState.UnknownState.INSTANCE;
        }
    }

    public boolean declaresHardwareKeyStore() {
        PackageManager packageManager = context.getPackageManager();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && packageManager.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
    }

    /**
     * The outcome: the device declares a hardware key store (FeatureState), the test key is in
     * secure hardware (PositiveState) or not (NegativeState), or it can't be told (UnknownState).
     */
    public abstract static class DetectionState {
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }

        public static final class FeatureState extends DetectionState {
            public static final FeatureState INSTANCE = new FeatureState();
        }

        public static final class PositiveState extends DetectionState {
            public static final PositiveState INSTANCE = new PositiveState();
        }

        public static final class NegativeState extends DetectionState {
            public static final NegativeState INSTANCE = new NegativeState();
        }

        public static final class UnknownState extends DetectionState {
            public static final UnknownState INSTANCE = new UnknownState();
        }
    }
}
