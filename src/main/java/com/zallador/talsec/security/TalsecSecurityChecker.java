/*
 * Adapts a TalsecConfig into the MalwareScanConfig views used for suspicious-app scanning. When
 * the config has a nested SuspiciousAppDetectionConfig, the views come from it; otherwise they
 * come from the flat arrays for package names, hashes, permissions and installation sources.
 * Instances come from create, which returns null when none of those inputs is set. The constructor
 * fingerprints the configuration and syncs that fingerprint with SecureStoreManager before any
 * getter is used. Each getter builds fresh lists from the arrays or sets on every call.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.MalwareScanScope;
import com.zallador.talsec_security.security.api.ReasonMode;
import com.zallador.talsec_security.security.api.ScopeType;
import com.zallador.talsec_security.security.api.SuspiciousAppDetectionConfig;
import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class TalsecSecurityChecker implements MalwareScanConfig {
    /**
     * Shared by create and the constructor, so fingerprinting and creation rules live in one
     * stateless place.
     */
    public static final FingerprintFactory factory = new FingerprintFactory();

    public final TalsecConfig talsecConfig;

    /**
     * Null when the config has no nested detection config; every getter first branches on this
     * field and uses the flat talsecConfig arrays only when it is null.
     */
    public final SuspiciousAppDetectionConfig suspiciousAppDetectionConfig;

    /**
     * The fingerprint comes from buildV2Fingerprint when the nested config exists and yields
     * non-null; otherwise it comes from factory.buildFingerprint over the flat arrays.
     */
    public TalsecSecurityChecker(TalsecConfig talsecConfig) {
        this.talsecConfig = talsecConfig;
        this.suspiciousAppDetectionConfig = talsecConfig.getSuspiciousAppDetectionConfig();
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        String buildV2Fingerprint$TalsecSecurity_v18_3_0_basicRelease = suspiciousAppDetectionConfig != null ? suspiciousAppDetectionConfig.buildV2Fingerprint() : null;
        if (buildV2Fingerprint$TalsecSecurity_v18_3_0_basicRelease == null) {
            buildV2Fingerprint$TalsecSecurity_v18_3_0_basicRelease = factory.buildFingerprint(talsecConfig);
        }
        SecureStoreManager secureStoreManager = SecureStoreManager.INSTANCE;
        // When readConfigFingerprint returns null for this fingerprint, the fingerprint is stored
        // first, and then both the whitelist and the clean-app records are cleared, so those
        // records are not kept alongside a different stored fingerprint.
        if (secureStoreManager.readConfigFingerprint(buildV2Fingerprint$TalsecSecurity_v18_3_0_basicRelease) == null) {
            secureStoreManager.replaceConfigFingerprint(buildV2Fingerprint$TalsecSecurity_v18_3_0_basicRelease);
            secureStoreManager.clearWhitelist();
            secureStoreManager.clearCleanApps();
        }
    }

    /**
     * May return null; callers must handle a config that enables no scanning input.
     */
    public static TalsecSecurityChecker create(final TalsecConfig talsecConfig) {
        return factory.create(talsecConfig);
    }

    public static final class FingerprintFactory {
        public FingerprintFactory() {
        }

        /**
         * An empty array counts the same as a null one. Example: nested config null, package names
         * null, hashes {"h1"}: hasBlacklistedHashes stays true, the else branch sets
         * createChecker, and a checker is returned. If all four arrays are null or empty, the
         * method returns null.
         */
        public final TalsecSecurityChecker create(TalsecConfig talsecConfig) {
            if (talsecConfig.getSuspiciousAppDetectionConfig() != null) {
                return new TalsecSecurityChecker(talsecConfig);
            }
            boolean hasBlacklistedHashes = true;
            String[] blacklistedPackageNames = talsecConfig.getBlacklistedPackageNames();
            if (!(blacklistedPackageNames == null || blacklistedPackageNames.length == 0)) {
                return new TalsecSecurityChecker(talsecConfig);
            }
            boolean createChecker = false;
            String[] blacklistedHashes = talsecConfig.getBlacklistedHashes();
            if (blacklistedHashes == null || blacklistedHashes.length == 0) {
                hasBlacklistedHashes = false;
            }
            // Permissions and installation sources are only examined when no hashes are set; when
            // hashes exist they already decide the result.
            if (!hasBlacklistedHashes) {
                String[][] suspiciousPermissions = talsecConfig.getSuspiciousPermissions();
                if (!(suspiciousPermissions == null || suspiciousPermissions.length == 0)) {
                    return new TalsecSecurityChecker(talsecConfig);
                }
                String[] whitelistedInstallationSources = talsecConfig.getWhitelistedInstallationSources();
                if (!(whitelistedInstallationSources == null || whitelistedInstallationSources.length == 0)) {
                    return new TalsecSecurityChecker(talsecConfig);
                }
            } else {
                createChecker = true;
            }
            if (createChecker) {
                return new TalsecSecurityChecker(talsecConfig);
            }
            return null;
        }

        /**
         * Appends four parts in fixed order (package names, hashes, permission groups,
         * installation sources) with no separator between parts. Each array is joined with ", ",
         * and a limit of -1 means nothing is truncated.
         */
        public final String buildFingerprint(TalsecConfig talsecConfig) {
            Charset charset = StandardCharsets.UTF_8;
            StringBuilder sb = new StringBuilder();
            String[] blacklistedPackageNames = talsecConfig.getBlacklistedPackageNames();
            String packageNamesPart;
            // A null array falls back to the string built from decode over a new empty array, read
            // as UTF-8 and interned. The same fallback is used for each of the four parts.
            if (blacklistedPackageNames == null || (packageNamesPart = ArraysKt.joinToString(blacklistedPackageNames, ", ", "", "", -1, "...", null)) == null) {
                byte[] bytes = {};
                decode(bytes, new byte[]{});
                packageNamesPart = new String(bytes, charset).intern();
            }
            sb.append(packageNamesPart);
            String[] blacklistedHashes = talsecConfig.getBlacklistedHashes();
            String hashesPart;
            if (blacklistedHashes == null || (hashesPart = ArraysKt.joinToString(blacklistedHashes, ", ", "", "", -1, "...", null)) == null) {
                byte[] bytes = {};
                decode(bytes, new byte[]{});
                hashesPart = new String(bytes, charset).intern();
            }
            sb.append(hashesPart);
            String[][] suspiciousPermissions = talsecConfig.getSuspiciousPermissions();
            if (suspiciousPermissions != null) {
                // Each inner permission array is joined on its own and appended back to back.
                // Example: {{"p1","p2"},{"p3"}} contributes "p1, p2" followed directly by "p3", so
                // group boundaries leave no mark.
                for (String[] permissions : suspiciousPermissions) {
                    sb.append(ArraysKt.joinToString(permissions, ", ", "", "", -1, "...", null));
                }
            } else {
                byte[] bytes = {};
                decode(bytes, new byte[]{});
                sb.append(new String(bytes, charset).intern());
            }
            String[] whitelistedInstallationSources = talsecConfig.getWhitelistedInstallationSources();
            String sourcesPart;
            if (whitelistedInstallationSources == null || (sourcesPart = ArraysKt.joinToString(whitelistedInstallationSources, ", ", "", "", -1, "...", null)) == null) {
                byte[] bytes = {};
                decode(bytes, new byte[]{});
                sourcesPart = new String(bytes, charset).intern();
            }
            sb.append(sourcesPart);
            // Example: packages {"a","b"} and hashes {"h"} start the result with "a, b"
            // immediately followed by "h".
            String fingerprint = sb.toString();
            return fingerprint;
        }

        // Decodes the given bytes in place with the key.
        public static void decode(byte[] data, byte[] key) {
            // The loop picks its next step from the integer state and leaves only through the
            // branch that returns. Writes go into the passed arrays themselves, and the key array
            // may be written as well as data.
            byte[] keyBytes = null;
            int index = 0;
            int nextIndex = 0;
            int state = -1850458006;
            byte[] target = null;
            while (true) {
                int shifted = state >>> 8;
                int flag = 1;
                int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
                int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
                state = -1396193641;
                switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                    case -1940167324:
                        {
                            byte value = keyBytes[index];
                            int negated = (byte) 0 - (byte) value;
                            keyBytes[index] = (byte) ((byte) (value & ~negated) - (byte) (~value & negated));
                            state = 614229416;
                            continue;
                        }
                    case -360299937:
                        {
                            double keyValue = (byte) keyBytes[nextIndex];
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 427928065;
                            }
                            if (flag != 0) {
                                state = 614229416;
                            }
                            index = nextIndex;
                            continue;
                        }
                    case 399486784:
                        return;
                    case 585276366:
                        if (data.length <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1985663266;
                        } else {
                            state = -1396193641;
                        }
                        target = data;
                        keyBytes = key;
                        nextIndex = 0;
                        continue;
                    case 1733787683:
                        {
                            byte value = target[index];
                            byte keyValue = keyBytes[index];
                            target[index] = (byte) ((byte) ((byte) keyValue + (byte) value) - (byte) ((byte) 2 * (byte) (keyValue & value)));
                            nextIndex = (index ^ 1) + (index & 1) * 2;
                            long next = nextIndex;
                            long length = target.length;
                            if (((next < length ? -1 : next == length ? 0 : 1) >>> 31 & 1) != 0) {
                                state = 1985663266;
                                continue;
                            }
                            break;
                        }
                    default:
                        break;
                }
                state = -1396193641;
            }
        }
    }

    /**
     * With a nested config, its package-name set is returned as a list, or null if that set is
     * null; the flat array is not consulted in that case even when the set is null. List order
     * follows the set's iteration order.
     */
    @Override
    public List<String> getBlacklistedPackageNames() {
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        if (suspiciousAppDetectionConfig != null) {
            Set<String> packageNames = suspiciousAppDetectionConfig.getPackageNames();
            if (packageNames == null) {
                return null;
            }
            return CollectionsKt.toList(packageNames);
        }
        String[] blacklistedPackageNames = this.talsecConfig.getBlacklistedPackageNames();
        if (blacklistedPackageNames != null) {
            return ArraysKt.toList(blacklistedPackageNames);
        }
        return null;
    }

    /**
     * Follows the same rule as the package names: the nested hash set wins whenever the nested
     * config exists, and the flat array is only a fallback when there is no nested config.
     */
    @Override
    public List<String> getBlacklistedHashes() {
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        if (suspiciousAppDetectionConfig != null) {
            Set<String> hashes = suspiciousAppDetectionConfig.getHashes();
            if (hashes == null) {
                return null;
            }
            return CollectionsKt.toList(hashes);
        }
        String[] blacklistedHashes = this.talsecConfig.getBlacklistedHashes();
        if (blacklistedHashes != null) {
            return ArraysKt.toList(blacklistedHashes);
        }
        return null;
    }

    /**
     * Requested permissions exist only in the nested config, so without it the result is null.
     * Each set becomes one inner list. The capacity hint is the iterable's size when it is a
     * collection, or 10 otherwise.
     */
    @Override
    public List<List<String>> getRequestedPermissionSets() {
        ArrayList<List<String>> arrayList;
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        if (suspiciousAppDetectionConfig == null) {
            return null;
        }
        Iterable<Set<String>> requestedPermissions = suspiciousAppDetectionConfig.getRequestedPermissions();
        if (requestedPermissions != null) {
            arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(requestedPermissions, 10));
            for (Set<String> set : requestedPermissions) {
                arrayList.add(CollectionsKt.toList(set));
            }
            return arrayList;
        }
        return null;
    }

    /**
     * Without a nested config, the flat suspiciousPermissions groups are reported here as granted
     * sets. Example: {{"a","b"},{"c"}} becomes [[a, b], [c]]. With a nested config, only its
     * granted sets are used.
     */
    @Override
    public List<List<String>> getGrantedPermissionSets() {
        ArrayList<List<String>> arrayList;
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        if (suspiciousAppDetectionConfig == null) {
            String[][] suspiciousPermissions = this.talsecConfig.getSuspiciousPermissions();
            if (suspiciousPermissions != null) {
                arrayList = new ArrayList<>(suspiciousPermissions.length);
                for (String[] permissions : suspiciousPermissions) {
                    arrayList.add(ArraysKt.toList(permissions));
                }
                return arrayList;
            }
            return null;
        }
        Iterable<Set<String>> grantedPermissions = suspiciousAppDetectionConfig.getGrantedPermissions();
        if (grantedPermissions != null) {
            arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(grantedPermissions, 10));
            for (Set<String> set : grantedPermissions) {
                arrayList.add(CollectionsKt.toList(set));
            }
            return arrayList;
        }
        return null;
    }

    /**
     * With a nested config, its scan scope is returned unchanged. Otherwise the scope is
     * SIDELOADED_ONLY, carrying the whitelisted installation sources as a list, or null when that
     * array is null.
     */
    @Override
    public MalwareScanScope getScanScope() {
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        if (suspiciousAppDetectionConfig != null) {
            return suspiciousAppDetectionConfig.getMalwareScanScope();
        }
        String[] whitelistedInstallationSources = this.talsecConfig.getWhitelistedInstallationSources();
        return new MalwareScanScope(ScopeType.SIDELOADED_ONLY, whitelistedInstallationSources != null ? ArraysKt.toList(whitelistedInstallationSources) : null);
    }

    /**
     * Defaults to ReasonMode.ALL when there is no nested config to supply a mode.
     */
    @Override
    public ReasonMode getReasonMode() {
        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig = this.suspiciousAppDetectionConfig;
        return suspiciousAppDetectionConfig != null ? suspiciousAppDetectionConfig.getReasonMode() : ReasonMode.ALL;
    }

    /**
     * Always returns null, in both configuration styles.
     */
    @Override
    public ReportEntry getOptions() {
        return null;
    }

    /**
     * Always returns the single Basic format instance, regardless of which config style is in use.
     */
    @Override
    public SuspiciousAppReportFormat getReportFormat() {
        return SuspiciousAppReportFormat.Basic.INSTANCE;
    }
}
