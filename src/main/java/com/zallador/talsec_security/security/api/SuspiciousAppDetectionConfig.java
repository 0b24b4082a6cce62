package com.zallador.talsec_security.security.api;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The suspicious-app (malware) detection settings that TalsecConfig may carry instead of its
 * blacklist arrays: blacklisted package names and signing-certificate hashes, permission sets that
 * make an app suspicious when it requests (or was granted) all of one set, and the scan scope.
 * Any of them may be null.
 */
public final class SuspiciousAppDetectionConfig {
    private final Set<String> packageNames;
    private final Set<String> hashes;
    private final Set<Set<String>> requestedPermissions;
    private final Set<Set<String>> grantedPermissions;
    private final MalwareScanScope malwareScanScope;
    private final ReasonMode reasonMode;

    public SuspiciousAppDetectionConfig(Set<String> packageNames, Set<String> hashes,
                                        Set<Set<String>> requestedPermissions, Set<Set<String>> grantedPermissions,
                                        MalwareScanScope malwareScanScope, ReasonMode reasonMode) {
        this.packageNames = packageNames;
        this.hashes = hashes;
        this.requestedPermissions = requestedPermissions;
        this.grantedPermissions = grantedPermissions;
        this.malwareScanScope = malwareScanScope;
        this.reasonMode = reasonMode;
    }

    public Set<String> getPackageNames() {
        return packageNames;
    }

    public Set<String> getHashes() {
        return hashes;
    }

    public Set<Set<String>> getRequestedPermissions() {
        return requestedPermissions;
    }

    public Set<Set<String>> getGrantedPermissions() {
        return grantedPermissions;
    }

    public MalwareScanScope getMalwareScanScope() {
        return malwareScanScope;
    }

    public ReasonMode getReasonMode() {
        return reasonMode;
    }

    /** A text that changes whenever a setting changes, whatever the order of the sets; used by the library only. */
    public String buildV2Fingerprint() {
        StringBuilder sb = new StringBuilder();
        sb.append(sorted(packageNames)).append(sorted(hashes));
        sb.append(sortedSets(requestedPermissions)).append(sortedSets(grantedPermissions));
        if (malwareScanScope != null) {
            sb.append(malwareScanScope.getScopeType()).append(sorted(malwareScanScope.getInstallSources()));
        }
        return sb.append(reasonMode).toString();
    }

    private static String sorted(Collection<String> values) {
        return values == null ? "" : new TreeSet<>(values).toString();
    }

    private static String sortedSets(Set<Set<String>> sets) {
        if (sets == null) {
            return "";
        }
        TreeSet<String> sortedSets = new TreeSet<>();
        for (Set<String> set : sets) {
            sortedSets.add(sorted(set));
        }
        return sortedSets.toString();
    }
}
