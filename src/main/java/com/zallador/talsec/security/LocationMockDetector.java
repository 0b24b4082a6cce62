/*
 * Detects signs that the device location is faked and combines them into one CheckResult.
 * initialize null-checks its context and calls runChecks, which runs evaluate inside
 * runTimedAction and passes the result to applyUpdate. evaluate gathers installed non-system
 * packages with their requested permissions. It then runs the mock-flag, known-package, permission
 * and speed checks; each positive check records a threat through addCheck or addResult from
 * ConfigurationBase. The constructor obtains a LocationManager and primes a LocationSpeedTracker
 * before any check runs. Package, permission, provider and service names, threat labels and
 * null-check parameter names are built from byte arrays passed through decryptString, then read as
 * UTF-8 and interned.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Detector for location-related threats.
 *
 * <p>Combines the mock flag of the last known location, scans of the installed packages
 * and a speed check on the recorded location samples into one result.</p>
 */
@SuppressWarnings("unused")
public final class LocationMockDetector extends ConfigurationBase {
    public static final Companion Companion = new Companion(null);
    /**
     * Built and given one sample in the constructor; checkSpeed reads it on every evaluation.
     */
    public final LocationSpeedTracker speedTracker;
    /**
     * Null when the system service lookup does not return a LocationManager, in which case
     * checkMockLocation returns false without reading a location.
     */
    public final LocationManager locationManager;
    /**
     * Filled once in the static initializer with five names; checkKnownPackages matches package
     * names against it by exact string equality.
     */
    public static final List<String> KNOWN_PACKAGES;
    public static final int MAX_ACCURACY_METERS = 1000;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }
    }

    static {
        // Each name is decoded from its own data/key pair before the array is turned into text, so
        // the decode must run before the matching new String call.
        byte[] nameData = new byte[]{};
        byte[] nameKey = new byte[]{};
        decryptString(nameData, nameKey);
        String interned = new String(nameData, StandardCharsets.UTF_8).intern();
        byte[] nameData2 = new byte[]{};
        byte[] nameKey2 = new byte[]{};
        decryptString(nameData2, nameKey2);
        String interned2 = new String(nameData2, StandardCharsets.UTF_8).intern();
        byte[] nameData3 = new byte[]{};
        byte[] nameKey3 = new byte[]{};
        decryptString(nameData3, nameKey3);
        String interned3 = new String(nameData3, StandardCharsets.UTF_8).intern();
        byte[] nameData4 = new byte[]{};
        byte[] nameKey4 = new byte[]{};
        decryptString(nameData4, nameKey4);
        String interned4 = new String(nameData4, StandardCharsets.UTF_8).intern();
        byte[] nameData5 = new byte[]{};
        byte[] nameKey5 = new byte[]{};
        decryptString(nameData5, nameKey5);
        String interned5 = new String(nameData5, StandardCharsets.UTF_8).intern();
        KNOWN_PACKAGES = CollectionsKt.listOf(new String[]{interned, interned2, interned3, interned4, interned5});
    }

    public LocationMockDetector(ThreatReporter reporter, ThreatSink sink, Context context) {
        // super runs before the null checks below, so a null reporter or sink reaches the
        // superclass constructor before Intrinsics throws.
        super(reporter, sink);
        byte[] reporterData = new byte[]{};
        byte[] reporterKey = new byte[]{};
        decryptString(reporterData, reporterKey);
        Intrinsics.checkNotNullParameter(reporter, new String(reporterData, StandardCharsets.UTF_8).intern());
        byte[] reporter2Data = new byte[]{};
        byte[] reporter2Key = new byte[]{};
        decryptString(reporter2Data, reporter2Key);
        Intrinsics.checkNotNullParameter(sink, new String(reporter2Data, StandardCharsets.UTF_8).intern());
        byte[] contextData = new byte[]{};
        byte[] contextKey = new byte[]{};
        decryptString(contextData, contextKey);
        Intrinsics.checkNotNullParameter(context, new String(contextData, StandardCharsets.UTF_8).intern());
        byte[] serviceData = new byte[]{};
        byte[] serviceKey = new byte[]{};
        decryptString(serviceData, serviceKey);
        // The service name comes from the decoded bytes.
        Object systemService = context.getSystemService(new String(serviceData, StandardCharsets.UTF_8).intern());
        // The instanceof test makes a null or differently typed service yield a null manager
        // instead of a ClassCastException.
        LocationManager locationManager = systemService instanceof LocationManager ? (LocationManager) systemService : null;
        this.locationManager = locationManager;
        // The tracker accepts the possibly null manager. updateLastSample is called before the
        // tracker is stored, so it takes its sample at construction time.
        LocationSpeedTracker locationSpeedTracker = new LocationSpeedTracker(context, locationManager);
        locationSpeedTracker.updateLastSample();
        this.speedTracker = locationSpeedTracker;
    }

    /**
     * Works in two passes: first it keeps packages whose requestedPermissions contain the decoded
     * permission name, then it stops at the first kept package whose ApplicationInfo passes
     * AppOpsChecker.isOpAllowed. For example, with three packages of which two request the
     * permission and only the second is allowed, the method records one threat and returns true.
     * An empty list, or no allowed candidate, returns false and records nothing.
     */
    public final boolean checkRequestedPermission(Context context, List<? extends PackageInfo> list) {
        List arrayList = new ArrayList();
        Iterator iterator = list.iterator();
        boolean found = false;
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            PackageInfo packageInfo = (PackageInfo) iterator.next();
            String[] requestedPermissions = packageInfo.requestedPermissions;
            // Packages that declare no permissions have a null array and are skipped rather than
            // treated as a match.
            if (requestedPermissions != null) {
                byte[] permissionData = new byte[]{};
                byte[] permissionKey = new byte[]{};
                decryptString(permissionData, permissionKey);
                if (ArraysKt.contains(requestedPermissions, new String(permissionData, StandardCharsets.UTF_8).intern())) {
                    arrayList.add(packageInfo);
                }
            }
        }
        if (!arrayList.isEmpty()) {
            Iterator candidates = arrayList.iterator();
            while (candidates.hasNext()) {
                PackageInfo candidate = (PackageInfo) candidates.next();
                ApplicationInfo applicationInfo = candidate.applicationInfo;
                if (applicationInfo != null && AppOpsChecker.isOpAllowed(applicationInfo, context)) {
                    found = true;
                    break;
                }
            }
        }
        // At most one threat is recorded per call, however many packages qualify.
        if (found) {
            byte[] threatData = new byte[]{};
            byte[] threatKey = new byte[]{};
            decryptString(threatData, threatKey);
            String interned = new String(threatData, StandardCharsets.UTF_8).intern();
            byte[] detailData = new byte[]{};
            byte[] detailKey = new byte[]{};
            decryptString(detailData, detailKey);
            addCheck(interned, new String(detailData, StandardCharsets.UTF_8).intern());
        }
        return found;
    }

    public final boolean checkKnownPackages(List<? extends PackageInfo> list) {
        boolean detected = false;
        // A List is always a Collection, so this test only skips the loop when the list is empty.
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                // The first matching package name ends the scan; later packages are not examined.
                if (KNOWN_PACKAGES.contains(((PackageInfo) iterator.next()).packageName)) {
                    detected = true;
                    break;
                }
            }
        }
        if (detected) {
            byte[] threatData = new byte[]{};
            byte[] threatKey = new byte[]{};
            decryptString(threatData, threatKey);
            String interned = new String(threatData, StandardCharsets.UTF_8).intern();
            byte[] detailData = new byte[]{};
            byte[] detailKey = new byte[]{};
            decryptString(detailData, detailKey);
            addCheck(interned, new String(detailData, StandardCharsets.UTF_8).intern());
        }
        return detected;
    }

    @SuppressLint("MissingPermission")
    public final boolean checkMockLocation(Context context) {
        boolean fromMockProvider;
        byte[] permissionData = new byte[]{};
        byte[] permissionKey = new byte[]{};
        decryptString(permissionData, permissionKey);
        if (AppOpsChecker.isPermissionGranted(context, new String(permissionData, StandardCharsets.UTF_8).intern())) {
            LocationManager locationManager = this.locationManager;
            Location lastKnownLocation = null;
            if (locationManager != null) {
                byte[] providerData = new byte[]{};
                byte[] providerKey = new byte[]{};
                decryptString(providerData, providerKey);
                lastKnownLocation = locationManager.getLastKnownLocation(new String(providerData, StandardCharsets.UTF_8).intern());
            }
            // No cached location means nothing can be judged, so the check reports false.
            if (lastKnownLocation == null) {
                return false;
            }
            // Below Android 12 (API 31, S) the older isFromMockProvider is used; from S on the
            // code calls isMock.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                fromMockProvider = lastKnownLocation.isFromMockProvider();
            } else {
                fromMockProvider = lastKnownLocation.isMock();
            }
            if (fromMockProvider) {
                byte[] threatData = new byte[]{};
                byte[] threatKey = new byte[]{};
                decryptString(threatData, threatKey);
                String interned = new String(threatData, StandardCharsets.UTF_8).intern();
                byte[] detailData = new byte[]{};
                byte[] detailKey = new byte[]{};
                decryptString(detailData, detailKey);
                addCheck(interned, new String(detailData, StandardCharsets.UTF_8).intern());
            }
            return fromMockProvider;
        }
        return false;
    }

    public final boolean checkSpeed() {
        // hasLastSample short-circuits, so calculateSpeedKmh is only called when a sample exists.
        // The test is strict: 1000.0 km/h passes, while 1200.0 km/h is flagged.
        boolean tooFast = this.speedTracker.hasLastSample() && this.speedTracker.calculateSpeedKmh() > 1000.0d;
        if (tooFast) {
            byte[] threatData = new byte[]{};
            byte[] threatKey = new byte[]{};
            decryptString(threatData, threatKey);
            String interned = new String(threatData, StandardCharsets.UTF_8).intern();
            byte[] detailData = new byte[]{};
            byte[] detailKey = new byte[]{};
            decryptString(detailData, detailKey);
            // Unlike the other checks, this one records through addResult rather than addCheck.
            addResult(interned, new String(detailData, StandardCharsets.UTF_8).intern());
        }
        return tooFast;
    }

    public static final CheckResult evaluate(Context context, LocationMockDetector locationMockDetector) {
        // Stays empty if the package manager is null or the query throws; the two package checks
        // then report false.
        List packages = CollectionsKt.emptyList();
        byte[] contextData = new byte[]{};
        byte[] contextKey = new byte[]{};
        decryptString(contextData, contextKey);
        Intrinsics.checkNotNullParameter(context, new String(contextData, StandardCharsets.UTF_8).intern());
        byte[] detectorData = new byte[]{};
        byte[] detectorKey = new byte[]{};
        decryptString(detectorData, detectorKey);
        Intrinsics.checkNotNullParameter(locationMockDetector, new String(detectorData, StandardCharsets.UTF_8).intern());
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_PERMISSIONS is requested so that requestedPermissions is filled for
            // checkRequestedPermission.
            List<PackageInfo> installedPackages = packageManager != null ? packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS) : null;
            if (installedPackages != null) {
                ArrayList arrayList = new ArrayList();
                for (Object item : installedPackages) {
                    PackageInfo packageInfo = (PackageInfo) item;
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Packages with no ApplicationInfo or flagged as system apps by AppOpsChecker
                    // are left out of both package checks.
                    if (applicationInfo != null && !AppOpsChecker.isSystemApp(applicationInfo)) {
                        arrayList.add(item);
                    }
                }
                packages = arrayList;
            }
        } catch (Exception ignored) {
        }
        // The non-short-circuit | makes every check run and record its own threat even after an
        // earlier one is positive.
        boolean mockDetected = locationMockDetector.checkMockLocation(context) | locationMockDetector.checkKnownPackages(packages);
        boolean anyDetected = locationMockDetector.checkRequestedPermission(context, packages) | mockDetected;
        boolean speedDetected = locationMockDetector.checkSpeed();
        // The first flag is false if the mock, known-package or permission check fired; the second
        // is always true; the third is false if the speed check fired. For example, only a speed
        // hit gives (true, true, false).
        return new CheckResult(!anyDetected, true, !speedDetected);
    }

    @SuppressLint("QueryPermissionsNeeded")
    public final void runChecks(Context context) {
        // evaluate runs inside the lambda given to runTimedAction, and whatever that returns is
        // passed to applyUpdate.
        applyUpdate(runTimedAction(() -> evaluate(context, this)));
    }

    @Override
    public void initialize(Context context) {
        byte[] contextData = new byte[]{};
        byte[] contextKey = new byte[]{};
        decryptString(contextData, contextKey);
        Intrinsics.checkNotNullParameter(context, new String(contextData, StandardCharsets.UTF_8).intern());
        // Each call to initialize runs the full set of checks again.
        runChecks(context);
    }

    // Decodes the data bytes in place with the key; the control flow is flattened into a state machine.
    private static void decryptString(byte[] data, byte[] key) {
        // target later aliases this same array, so decoded bytes are written back into the
        // caller's data array.
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tail = 0;
        // Each loop pass turns the current state into a dispatch value with the bit mixing below,
        // so the state numbers are never compared to the case labels directly.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            // flag starts at 1 on every pass; cases clear it to pick their alternative next state.
            int flag = 1;
            int combined = MixOps.mix(low, high, 1, -1 - low | -1 - high);
            int scrambled = (combined ^ 0xf3f8baed) + (combined & 0xf3f8baed) * 2;
            // A case that neither sets state nor breaks leaves this default in place for the next
            // pass.
            state = 1621215041;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841: {
                    int length = target.length;
                    int index = 0 - (0 - remainder);
                    // (length & ~index) * 2 - (length ^ index) equals length - index, so this
                    // reads the key byte at length - remainder.
                    double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                    // Every comparison with NaN is false, so the ternary yields 1, flag stays 1
                    // and the next state is 1565752577.
                    if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    state = flag != 0 ? 1565752577 : 1621215041;
                    if (flag == 0) {
                        state = -1164716566;
                    }
                    tail = remainder;
                    continue;
                }
                case -870579640: {
                    // While offset is a multiple of 4, offset | 0xfffffffc is -4, so index3 is
                    // offset + 3.
                    int index3 = offset - 1 - (offset | 0xfffffffc);
                    byte keyByte = (byte) keyBytes[index3];
                    int keyByte3 = (keyByte & 0x1000000) * (keyByte | 0x1000000) + (keyByte & 0xfeffffff) * (~keyByte & 0x1000000);
                    // For offset a multiple of 4, ~offset | 0xfffffffd is -1, so index2 is offset
                    // + 2.
                    int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                    int keyRaw2 = keyBytes[index2] & 0xff;
                    // keyRaw2 is in 0..255, so bit 16 of its complement is set and this product
                    // equals keyRaw2 shifted left by 16.
                    int keyByte2 = keyRaw2 * (~keyRaw2 & 0x10000);
                    int keyPartial = ~((keyByte3 | (~keyByte2 | 0xb46b5cf6)) - (keyByte2 & 0xb46b5cf6 | keyByte3));
                    int index1 = IndexOps.index(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                    int keyRaw1 = keyBytes[index1] & 0xff;
                    // Bit 8 of ~keyRaw1 is always set for a value in 0..255, so this is keyRaw1
                    // shifted left by 8.
                    int keyByte1 = keyRaw1 * (~keyRaw1 & 0x100);
                    int keyByte0 = keyBytes[offset] & 0xff;
                    int keyWord = (keyByte1 + keyPartial - (keyByte1 & keyPartial) & ~keyByte0) + keyByte0;
                    byte dataByte = (byte) target[index3];
                    int dataByte3 = (dataByte & 0x1000000) * (dataByte | 0x1000000) + (dataByte & 0xfeffffff) * (~dataByte & 0x1000000);
                    int dataRaw2 = target[index2] & 0xff;
                    int dataByte2 = dataRaw2 * (~dataRaw2 & 0x10000);
                    int dataPartial = ~((dataByte3 | (~dataByte2 | 0xaf2f3113)) - (0xaf2f3113 & dataByte2 | dataByte3));
                    int dataRaw1 = target[index1] & 0xff;
                    int dataByte1 = dataRaw1 * (~dataRaw1 & 0x100);
                    int dataCombined = MixOps.mix(dataByte1, dataPartial, 1, -1 - dataByte1 | -1 - dataPartial);
                    int dataWord = dataCombined - 1 - (~(target[offset] & 0xff) | dataCombined);
                    double keyValue = keyWord;
                    // The comparison with NaN yields 1, and 1 >>> 31 is 0, so the shift leaves
                    // keyWord unchanged.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    // (x ^ c) + (x & c) * 2 equals x + c, so maskedKey is keyWord plus the
                    // constant, wrapping on overflow.
                    int maskedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                    // a + b - (a & b) * 2 equals a ^ b, so word is maskedKey XOR dataWord; its
                    // four bytes are then stored back from low to high.
                    int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                    target[offset] = (byte) word;
                    target[index1] = (byte) (word >>> 8);
                    target[index2] = (byte) (word >>> 16);
                    target[index3] = (byte) (word >>> 24);
                    // offset is a multiple of 4 here, so this adds 4 and moves to the next
                    // four-byte block.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = target.length;
                    int lastBlock = LengthOps.length(target.length, 4, 0, 0);
                    long position = offset;
                    // This is length - lastBlock by the same identity as above; the block loop
                    // continues only while offset is below it.
                    long limit = (length & ~lastBlock) * 2 - (length ^ lastBlock);
                    // The shifted sign bit is 1 only when the comparison gave -1, that is when
                    // position < limit.
                    if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                        state = 1910359311;
                    }
                    continue;
                }
                case -97532338: {
                    // remainder counts the bytes after the last full four-byte block; a zero
                    // remainder branches to state 986083301 instead of the tail steps.
                    remainder = target.length % 4;
                    long position = remainder;
                    long limit = 1;
                    int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    if (below != 0) {
                        state = 986083301;
                    }
                    if (below != 0) {
                        continue;
                    }
                    break;
                }
                case 298177592: {
                    int length = target.length;
                    int negTail = 0 - tail;
                    int keyIndex = OffsetOps.offset(0, length & 2 | MaskOps.mask(negTail, -4, 1, length), negTail * 3, 1);
                    byte current = keyBytes[keyIndex];
                    int length1 = target.length;
                    int posTail = 0 - negTail;
                    int merged = posTail | length1;
                    byte other = keyBytes[TermOps.term(posTail, 2, merged, length1 ^ posTail ^ merged)];
                    // (o ^ c) + 2 * (o & c) equals o + c, so the key byte at keyIndex becomes the
                    // byte sum of the two key bytes; the caller's key array is changed too.
                    keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                    state = 1565752577;
                    continue;
                }
                case 373627814:
                    return;
                case 975213712: {
                    int length = target.length;
                    int negTail = 0 - tail;
                    int length1 = target.length;
                    int inverted = ~negTail;
                    byte dataValue = target[(length1 | negTail) - (inverted & 0xd8e528c6 & length1) + ((negTail | 0xd8e528c6) & length1)];
                    int length2 = target.length;
                    byte keyValue = keyBytes[(inverted ^ length2) + (length2 | negTail) * 2 + 1];
                    // (length | negTail) * 2 - (length ^ negTail) equals length - tail. The stored
                    // value (k - d) + 2 * (~k & d) equals k XOR d, the key byte XOR the data byte.
                    target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyValue - (byte) dataValue)
                            + (byte) ((byte) 2 * (byte) (~keyValue & dataValue)));
                    // ~tail + tail * 2 equals tail - 1, so the tail bytes are handled from the
                    // highest offset downward; once tail is below 2 the state moves to 986083301.
                    remainder = ~tail + tail * 2;
                    long position = tail;
                    long limit = 2;
                    int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    if (below != 0) {
                        state = 986083301;
                    }
                    if (below != 0) {
                        continue;
                    }
                    break;
                }
                case 1548321255: {
                    int length = data.length;
                    // rest is data.length % 4, and the test below computes length - rest, which is
                    // positive only when at least one full four-byte block exists.
                    int rest = 0 - (0 - data.length % 4);
                    if ((length & ~rest) - (~length & rest) <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1910359311;
                    } else {
                        state = 1621215041;
                    }
                    // The key and data arrays are bound here, and offset starts at 0 before any
                    // block step runs.
                    keyBytes = key;
                    target = source;
                    offset = 0;
                    continue;
                }
                default:
                    continue;
            }
            // Reached only by cases that break instead of continue, which sets the state used for
            // the following pass.
            state = -1138188205;
        }
    }
}
