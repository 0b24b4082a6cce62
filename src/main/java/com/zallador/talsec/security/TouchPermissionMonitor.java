/*
 * Watches touch input for events that reach the app through a window covered by another window,
 * and reports which installed packages hold one particular granted permission when such a touch
 * occurs. onInputEvent sends MotionEvents to onMotionEvent and passes a name/value pair to
 * validatePair for any other event type. It then records a CheckResult under a fixed key.
 * onMotionEvent rescans packages at most once per REFRESH_INTERVAL_MS through shouldRescan and
 * getPermittedPackages, and adds a report only when the package set differs from the last one
 * reported. The lastScanMillis, lastPackages, currentPackages and pendingReport fields carry this
 * state from one event to the next.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TouchPermissionMonitor extends BaseProbe {

    /**
     * Minimum gap between package scans. shouldRescan uses a strict greater-than, so an event
     * exactly 5000 ms after the last scan does not start a new one.
     */
    public static final long REFRESH_INTERVAL_MS = 5000L;
    public static final EmptyHolder EMPTY_HOLDER = new EmptyHolder(null);

    public final ThreatReporter reporter;
    public final Context context;
    /**
     * Starts at 0, so the first shouldRescan call sees a gap as large as the current clock reading
     * and scans.
     */
    public long lastScanMillis;

    /**
     * Holds the package set most recently passed to addPendingStringList. Both this field and
     * currentPackages start empty, so a first scan that finds no packages adds no report.
     */
    public Set<String> lastPackages;
    public Set<String> currentPackages;
    /**
     * Starts true and is cleared after the single check added while reporting is disabled. Nothing
     * in this class sets it back to true.
     */
    public boolean pendingReport;

    public static final String DECODED_NAME;

    @Override
    public boolean isBlocking() {
        return false;
    }

    /**
     * Has no state. The constructor that takes the marker ignores its argument, so both
     * constructors build the same kind of object.
     */
    public static final class EmptyHolder {
        public EmptyHolder() {}

        public EmptyHolder(DefaultConstructorMarker marker) {}
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    /**
     * Rejects a null reporter or context through Intrinsics.checkNotNull before storing them, and
     * passes null as BaseProbe's second argument. Setting pendingReport to true lets the first
     * obscured touch still produce one check while reporting is disabled.
     */
    public TouchPermissionMonitor(ThreatReporter reporter, Context context) {
        super(reporter, null);
        byte[] reporterNameBytes = {};
        transformInPlace(reporterNameBytes, new byte[]{});
        Intrinsics.checkNotNull(reporter, new String(reporterNameBytes, StandardCharsets.UTF_8).intern());
        byte[] contextNameBytes = {};
        transformInPlace(contextNameBytes, new byte[]{});
        Intrinsics.checkNotNull(context, new String(contextNameBytes, StandardCharsets.UTF_8).intern());
        this.reporter = reporter;
        this.context = context;
        this.lastPackages = SetsKt.emptySet();
        this.currentPackages = SetsKt.emptySet();
        this.pendingReport = true;
    }

    /**
     * When more than REFRESH_INTERVAL_MS has passed, returns true and stamps the time. Example:
     * with a last scan at 10000, a call at 15001 gives 5001 > 5000, so it scans and stores 15001.
     * A call at 15000 returns false and keeps 10000. The stamp is set before the scan runs, so a
     * scan that fails still delays the next one.
     */
    public final boolean shouldRescan() {
        long now = System.currentTimeMillis();
        boolean doScan = now - lastScanMillis > REFRESH_INTERVAL_MS;
        if (doScan) {
            lastScanMillis = now;
        }
        return doScan;
    }

    /**
     * True only when every bit of flag is also set in value. Example: value 0b0101 with flag
     * 0b0100 gives true, but flag 0b0110 gives false. A flag of 0 always gives true.
     */
    public final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * Returns the set of packages that requested a specific permission
     * and had it granted.
     *
     * @param context Application context.
     * @return Set of permitted package names, empty if none.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public final Set<String> getPermittedPackages(Context context) {
        // With no PackageManager, returns an empty set instead of failing.
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return SetsKt.emptySet();
        }

        List<PackageInfo> packages;
        try {
            // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags. Any
            // exception from the query gives an empty set, and onMotionEvent then compares that
            // empty set like a real result.
            packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            return SetsKt.emptySet();
        }

        List<String> permitted = new ArrayList<>();
        for (PackageInfo pkg : packages) {
            String granted = null;
            if (pkg.requestedPermissions != null
                    && pkg.requestedPermissions.length != 0) {
                int idx = -1;
                String[] perms = pkg.requestedPermissions;
                // Stops at the first match. requestedPermissions and requestedPermissionsFlags are
                // parallel arrays, so this index selects the matching flag word.
                for (int i = 0; i < perms.length; i++) {
                    byte[] permissionBytes = {};
                    transformInPlace(permissionBytes, new byte[]{});
                    if (Intrinsics.areEqual(perms[i], new String(permissionBytes, StandardCharsets.UTF_8).intern())) {
                        idx = i;
                        break;
                    }
                }
                // A package counts only if the permission was granted. A request that was not
                // granted, or a null flags array, leaves the package out.
                if (idx != -1 && pkg.requestedPermissionsFlags != null
                        && hasFlag(pkg.requestedPermissionsFlags[idx],
                        PackageInfo.REQUESTED_PERMISSION_GRANTED)) {
                    granted = pkg.packageName;
                }
            }
            if (granted != null) {
                permitted.add(granted);
            }
        }
        // Converting to a set drops repeated package names.
        return CollectionsKt.toSet(permitted);
    }

    /**
     * Picks the first label when FLAG_WINDOW_IS_OBSCURED is set and the second one otherwise.
     * Because onMotionEvent filters events first, the second label means the event carried only
     * FLAG_WINDOW_IS_PARTIALLY_OBSCURED.
     */
    public final String getFlagLabel(int flags) {
        String label;
        if (hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)) {
            byte[] firstLabelBytes = {};
            transformInPlace(firstLabelBytes, new byte[]{});
            label = new String(firstLabelBytes, StandardCharsets.UTF_8);
        } else {
            byte[] secondLabelBytes = {};
            transformInPlace(secondLabelBytes, new byte[]{});
            label = new String(secondLabelBytes, StandardCharsets.UTF_8);
        }
        return label.intern();
    }

    /**
     * Checks whether a touch event was delivered through an obscured or
     * partially obscured window and records the result.
     * <p>
     * When the listener is blocking, every change of the permitted package
     * set is reported; otherwise a single initial report is sent.
     *
     * @param event Raw input event.
     * @return {@code true} if the event is a motion event flagged as obscured
     *         or partially obscured.
     */
    public final boolean onInputEvent(InputEvent event) {
        byte[] eventNameBytes = {};
        transformInPlace(eventNameBytes, new byte[]{});
        Intrinsics.checkNotNull(event, new String(eventNameBytes, StandardCharsets.UTF_8).intern());
        boolean eligible = false;
        // Only a MotionEvent carries the window-obscured flags. Any other InputEvent leaves
        // eligible false.
        if (event instanceof MotionEvent) {
            eligible = onMotionEvent((MotionEvent) event);
        } else {
            byte[] typeBytes = {};
            transformInPlace(typeBytes, new byte[]{});
            String typeName = new String(typeBytes, StandardCharsets.UTF_8).intern();
            byte[] typeValueBytes = {};
            transformInPlace(typeValueBytes, new byte[]{});
            String typeValue = new String(typeValueBytes, StandardCharsets.UTF_8).intern();
            validatePair(typeName, typeValue);
        }

        // The middle argument is the negation of the detection result, so an obscured touch passes
        // false there. The flush below depends on what hasIssue returns for this result.
        CheckResult result = new CheckResult(true, !eligible, true);
        byte[] resultKeyBytes = {};
        transformInPlace(resultKeyBytes, new byte[]{});
        recordTimedResult(new String(resultKeyBytes, StandardCharsets.UTF_8).intern(), result);
        if (result.hasIssue()) {
            byte[] flushKeyBytes = {};
            transformInPlace(flushKeyBytes, new byte[]{});
            flushCopy(new String(flushKeyBytes, StandardCharsets.UTF_8).intern());
        }
        // Returns the detection result even when no report was added, for example because the
        // package set had not changed.
        return eligible;
    }

    public final boolean onMotionEvent(MotionEvent event) {
        int flags = event.getFlags();
        // Only obscured or partially obscured windows are of interest
        if (!hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
                && !hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) {
            // Touches without either obscured flag add nothing and leave all state untouched.
            return false;
        }

        // With reporting enabled, a report is added only when the package set has changed. With it
        // disabled, one check is added on the first obscured touch and nothing on later ones.
        if (reporter.isReportingEnabled()) {
            if (shouldRescan()) {
                // Between rescans, currentPackages keeps the previous result, so the comparison
                // below is false and repeated touches add nothing.
                currentPackages = getPermittedPackages(context);
            }
            if (!Intrinsics.areEqual(lastPackages, currentPackages)) {
                // Updating lastPackages before adding the report keeps the same set from being
                // reported twice. Example: scans that return {a}, then {a}, then {a,b} add reports
                // on the first and third scans only.
                lastPackages = currentPackages;
                byte[] checkKeyBytes = {};
                transformInPlace(checkKeyBytes, new byte[]{});
                addCheck(new String(checkKeyBytes, StandardCharsets.UTF_8).intern(), getFlagLabel(flags));
                byte[] packagesKeyBytes = {};
                transformInPlace(packagesKeyBytes, new byte[]{});
                addPendingStringList(new String(packagesKeyBytes, StandardCharsets.UTF_8).intern(),
                        CollectionsKt.toList(currentPackages));
            }
        } else if (pendingReport) {
            // Cleared before the check is added, so only the first qualifying touch reaches this
            // branch.
            pendingReport = false;
            byte[] initialCheckBytes = {};
            transformInPlace(initialCheckBytes, new byte[]{});
            addCheck(new String(initialCheckBytes, StandardCharsets.UTF_8).intern(), getFlagLabel(flags));
        }
        // True for every obscured touch, whether or not a report was added.
        return true;
    }

    @Override
    public void initialize(Context context) {
        byte[] contextNameBytes = {};
        transformInPlace(contextNameBytes, new byte[]{});
        Intrinsics.checkNotNull(context, new String(contextNameBytes, StandardCharsets.UTF_8).intern());
    }

    // Decodes the buffer in place with the given key.
    private static void transformInPlace(byte[] buffer, byte[] key) {
        // Runs as a loop in which each pass picks a case from step and sets step for the next
        // pass. The method leaves only through the case that returns. buffer is handled in
        // four-byte groups, then up to three trailing bytes one at a time. key is read at the same
        // indices as buffer, so it must be at least as long as buffer.
        byte[] input = buffer;
        byte[] keyBuf = null;
        int step = -1003175592;
        int tailCount = 0;
        int tailPos = 0;
        int pos = 0;
        byte[] data = null;
        while (true) {
            int mixed = (step & 0x1000000) * (step | 0x1000000) + (step & 0xfeffffff) * (~step & 0x1000000);
            int shifted = step >>> 8;
            int folded = ~((~shifted | 0xbeb383ec | mixed) - (shifted & 0xbeb383ec | mixed));
            int selector = -1171264002 - (folded & 2 | -130029571 - folded);
            step = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = data.length;
                        int negTail = 0 - tailCount;
                        double probe = (byte) keyBuf[IndexMath.compute(0, length & 2 | OffsetMath.compute(negTail, -4, 1, length), negTail * 3, 1)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            step = 935800592;
                        } else {
                            step = -1671996003;
                        }
                        tailPos = tailCount;
                        continue;
                    }
                case -1486048729:
                    {
                        // Sets data, keyBuf and pos. flag records whether the four-byte-aligned
                        // part of buffer, its length minus length % 4, is non-empty, and that
                        // choice selects the next step.
                        int length = buffer.length;
                        int remainder = 0 - (0 - buffer.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        step = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            step = -10521562;
                        }
                        keyBuf = key;
                        data = input;
                        pos = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Rewrites the key byte at index length - tailPos in place, so key is
                        // changed as well as buffer.
                        int length = data.length;
                        int negTail = 0 - tailPos;
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBuf[index];
                        int dataLength = data.length;
                        byte other = keyBuf[(negTail | dataLength) - (~negTail & 0x45569591 & dataLength) + ((0x45569591 | negTail) & dataLength)];
                        keyBuf[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        step = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For pos a multiple of 4, these give pos + 3, pos + 2 and pos + 1.
                        // Example: pos 8 gives indices 11, 10 and 9 for one group.
                        int pos3 = pos - 1 - (pos | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[pos3];
                        int keyWord3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int posPlus2 = pos + 2;
                        int pos2 = posPlus2 - (pos & 2);
                        int keyByte2 = keyBuf[pos2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = MaskMath.compute(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                        int pos1 = posPlus2 + (-1 - pos | 0xfffffffe);
                        int keyByte1 = keyBuf[pos1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyWord1 - 1 - (~keyHigh | keyWord1);
                        int keyByte0 = keyBuf[pos] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpper | 0xd2faa664)) - (keyUpper & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) data[pos3];
                        int dataWord3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = data[pos2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = data[pos1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = data[pos] & 0xff;
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int partial3 = -659933419 - (1983400305 - dataWord3 | dataWord3 & 2);
                        int partial2 = (partial3 ^ ~dataWord2) + (partial3 | dataWord2) * 2 + 1;
                        int partial1 = (partial2 ^ dataByte0) + (partial2 & dataByte0) * 2;
                        int dataWord = (partial1 | dataWord1) - (0x8249843b & ~dataWord1 & partial1) + ((dataWord1 | 0x8249843b) & partial1);
                        int result = ProductMinusMath.mulSub(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // Writes the 32-bit result back low byte first, which is the same order
                        // the data word was built from.
                        data[pos] = (byte) result;
                        data[pos1] = (byte) (result >>> 8);
                        data[pos2] = (byte) (result >>> 16);
                        data[pos3] = (byte) (result >>> 24);
                        // Equivalent to pos + 4. The loop continues while pos is below the aligned
                        // length. Example: a length of 10 gives an aligned length of 8, so passes
                        // run at 0 and 4, leaving two bytes for the tail stage.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        long currentPos = pos;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (currentPos < limit ? -1 : currentPos == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            step = -1515449616;
                        } else {
                            step = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        step = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // Counts the bytes past the last full group, from 0 to 3. none is 1 when
                        // there are no trailing bytes.
                        tailCount = data.length % 4;
                        long tail = tailCount;
                        long one = 1;
                        int none = (tail < one ? -1 : tail == one ? 0 : 1) >>> 31 & 1;
                        if (none == 0) {
                            step = 935800592;
                        }
                        if (none != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The only exit from the loop.
                    return;
                case 1879000533:
                    {
                        // Combines the trailing byte at index length - tailPos with the key byte
                        // at the same index. It then sets tailCount to tailPos - 1 and sets done
                        // once tailPos is below 2. Example: a length of 7 starts with tailPos 3,
                        // so indices 4, 5 and 6 are processed in turn.
                        int length = data.length;
                        int negTail = 0 - tailPos;
                        int tail = 0 - negTail;
                        int combined = tail | length;
                        int lengthB = data.length;
                        byte current = data[(tail ^ lengthB) - (~lengthB & tail) * 2];
                        int lengthC = data.length;
                        byte keyByte = keyBuf[(negTail | lengthC) * 2 - (lengthC ^ negTail)];
                        data[combined - tail * 2 + (length ^ tail ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        tailCount = ~tailPos + tailPos * 2;
                        long position = tailPos;
                        long two = 2;
                        int done = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        if (done == 0) {
                            step = 935800592;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unmatched selector resets step and continues.
                    step = 935800592;
                    continue;
            }
            step = -1058029970;
        }
    }

    static {
        // Runs once when the class loads, so DECODED_NAME is set before any instance exists.
        byte[] nameBytes = {};
        transformInPlace(nameBytes, new byte[]{});
        DECODED_NAME = new String(nameBytes, StandardCharsets.UTF_8).intern();
    }

    // This file's own IndexMath: its compute differs from the package's.
    private static final class IndexMath {
        /**
         * Only the second and third arguments matter. For example, compute(0, 5, 3, 1) returns 2.
         */
        static int compute(int a, int b, int c, int d) {
            return b - c;
        }
    }
}
