/*
 * Decides whether the device's current Wi-Fi link uses weak or missing security, and records each
 * finding with the inherited addCheck. createResult consults Wi-Fi only when isOnWifi sees the
 * active network using the Wi-Fi transport. In that case it calls checkWifiConnection, which needs
 * two granted permissions and the WifiManager's connection info. On API 31 (S) and later the
 * reported security type is read directly; before that, the scan result whose SSID matches the
 * connected one is looked up and its capabilities text is inspected. Each path returns true only
 * after adding a finding, so createResult passes only when nothing was found. The permission
 * names, service names, markers and addCheck arguments are all produced at run time by decoded,
 * which rewrites the given byte array with the given key.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import tasks.CheckTask;

/**
 * Wi-Fi security check built on AbstractSecurityCheck: initialize starts a run, and the static
 * createResult turns one run into a CheckResult.
 */
public final class WifiSecurityChecker extends AbstractSecurityCheck {

    /**
     * Eighteen interned strings, each built once at class initialization by running decoded over
     * its own byte array and reading the result as UTF-8. decoded writes into that array, so no
     * literal is shared between two strings.
     */
    public static final String textG = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textF = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textE = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textD = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textC = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textB = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textA = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textZ = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textY = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textX = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textW = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textV = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textU = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textT = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textS = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textR = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textQ = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();
    public static final String textP = new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern();

    public WifiSecurityChecker(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        // super runs before these null checks, so the parent constructor receives the arguments
        // even when one is null. Only afterwards does Intrinsics throw a NullPointerException
        // carrying the decoded message.
        Intrinsics.checkNotNull(reporter, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
        Intrinsics.checkNotNull(sink, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
    }

    @Override
    public void initialize(Context context) {
        // Validates the context and delegates to runCheck, so initializing the checker also runs
        // it.
        Intrinsics.checkNotNull(context, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
        runCheck(context);
    }

    public final void runCheck(Context context) {
        Intrinsics.checkNotNull(context, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
        // Wraps the work in a CheckTask built from the tag 11, this checker and the context. That
        // task goes to the inherited runTimed, and whatever runTimed returns is passed to
        // recordResult.
        recordResult(runTimed(new CheckTask(11, this, context)));
    }

    /**
     * SuppressLint only silences the lint warning. At run time, the two checkSelfPermission tests
     * below are the guard before any WifiManager call.
     */
    @SuppressLint("MissingPermission")
    public final boolean checkWifiConnection(Context context) {
        boolean hasFirstPermission = context.checkSelfPermission(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern()) == PackageManager.PERMISSION_GRANTED;
        boolean hasSecondPermission = context.checkSelfPermission(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern()) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be granted; otherwise the method reports no finding (false)
        // instead of failing.
        if (hasFirstPermission && hasSecondPermission) {
            // The service comes from the application context, not the caller's. A null manager or
            // null connection info also yields false.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null) {
                    try {
                        // getCurrentSecurityType exists only from API 31, so older releases fall
                        // back to matching scan results by SSID.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            return checkSecurityType(wifiInfo);
                        } else {
                            return evaluateScanSecurity(wifiInfo, wifiManager);
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pre-API-31 path. It returns true after adding a finding, and false when no scan result
     * matches or the capabilities reach the non-blank, unlisted case.
     */
    public final boolean evaluateScanSecurity(WifiInfo wifiInfo, WifiManager wifiManager) {
        String ssid = wifiInfo.getSSID();
        Intrinsics.checkNotNullExpressionValue(ssid, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
        // removeSurrounding strips the decoded delimiter only when the SSID both starts and ends
        // with it. Otherwise the SSID stays as is, and a leftover delimiter then matches no scan
        // result.
        ssid = StringsKt.removeSurrounding(ssid, new String(decoded(new byte[]{3}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());

        Object foundScanResult = null;
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            // Only the first scan result whose SSID equals the connected one, ignoring case, is
            // used, so access points sharing a name are not told apart. A null or empty list
            // leaves foundScanResult null and the method returns false.
            for (Object candidate : scanResults) {
                ScanResult scanResult = (ScanResult) candidate;
                if (scanResult.SSID != null && scanResult.SSID.equalsIgnoreCase(ssid)) {
                    foundScanResult = candidate;
                    break;
                }
            }
        }

        if (foundScanResult != null) {
            String capabilities = ((ScanResult) foundScanResult).capabilities;
            Intrinsics.checkNotNullExpressionValue(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            // Upper-casing with Locale.ROOT keeps the text independent of the device language, so
            // the case-sensitive contains tests below (ignoreCase false) behave the same
            // everywhere.
            capabilities = capabilities.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            // The branches are tried in order and the first match wins. One marker alone is a
            // finding; lacking all three markers of the second test is a finding; the third test
            // needs one marker present while excluding four markers singly and one pair.
            if (StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false)) {
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            } else if (!(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))) {
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            } else if (StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false)
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false)
                            && StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))
                    && !(StringsKt.contains(capabilities, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), false))) {
                // The nested pair in this condition excludes the string only when both of its
                // markers appear together; either one alone does not.
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            } else if (!(StringsKt.isBlank(capabilities))
                    && !(capabilities.equals(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern()))
                    && !(capabilities.equals(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern()))) {
                // A non-blank string equal to neither of the two decoded values is accepted,
                // returning false with nothing recorded.
                return false;
            } else {
                // Blank capabilities, or an exact match with either of the two values, count as a
                // finding.
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
            }
            // Every branch that called addCheck ends here with true.
            return true;
        }
        return false;
    }

    /**
     * API 31+ path: OPEN, WEP and UNKNOWN each add a finding and return true; every other security
     * type returns false.
     */
    public final boolean checkSecurityType(WifiInfo wifiInfo) {
        switch (wifiInfo.getCurrentSecurityType()) {
            case WifiInfo.SECURITY_TYPE_OPEN:
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
                return true;
            case WifiInfo.SECURITY_TYPE_WEP:
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
                return true;
            // An unknown security type is recorded as a finding rather than ignored.
            case WifiInfo.SECURITY_TYPE_UNKNOWN:
                addCheck(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern(), new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when an active network exists, its capabilities can be read, and they
     * include the Wi-Fi transport. A missing manager, no active network, null capabilities or an
     * exception all give false. It uses the given context directly, not the application context.
     */
    public final boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());

        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities;
                try {
                    networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities == null) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        return false;
    }

    /**
     * Static entry that builds the outcome: passed starts true and is cleared only when the device
     * is on Wi-Fi and checkWifiConnection recorded a finding. On mobile data checkWifiConnection
     * is never called, so the result passes. On an open Wi-Fi network under API 31+ it returns
     * true, so passed becomes false. The last two CheckResult arguments are always true here.
     */
    public static final CheckResult createResult(WifiSecurityChecker checker, Context context) {
        Intrinsics.checkNotNull(checker, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());
        Intrinsics.checkNotNull(context, new String(decoded(new byte[]{}, new byte[]{}), java.nio.charset.StandardCharsets.UTF_8).intern());

        boolean passed = true;
        if (checker.isOnWifi(context)) {
            passed = !checker.checkWifiConnection(context);
        }
        return new CheckResult(passed, true, true);
    }

    // Decodes the data in place and hands the same array back.
    private static byte[] decoded(byte[] data, byte[] key) {
        decode(data, key);
        return data;
    }

    // Decodes the data in place with the key; the steps run as a flattened state machine.
    private static void decode(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // input, data and later buffer all refer to the caller's array, so every write through
        // buffer changes that array.
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        // state drives the loop. Each pass turns it into a case label through the arithmetic
        // below, so the case constants must stay in step with these computations.
        int state = -894652659;
        byte[] buffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMerged = stateShifted + stateHigh - (stateShifted & stateHigh);
            int stateMixed = (stateMerged ^ 0x56e7650f) + (stateMerged & 0x56e7650f) * 2;
            // These three are reset on every pass. A case that continues without assigning state
            // goes to the preset value, and flag starts at 1 so that a case clears it only when
            // its test fails.
            int nextState = 145880015;
            state = 1298988808;
            int flag = 1;
            // The label is derived from stateMixed; any value not listed falls to default.
            switch (stateMixed - 1434379843 + (~stateMixed & 0x557ee643) * 2) {
                // Rewrites one entry of keyBytes in place from another key entry, at a position
                // counted back from the data length by tailIndex. keyBytes is the caller's key
                // array, so the call changes the key too.
                case -1970406716:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int negIndexInverse = ~negIndex;
                        int target = (length | negIndex) - (0x23ed3929 & negIndexInverse & length) + ((0x23ed3929 | negIndex) & length);
                        byte current = keyBytes[target];
                        int otherLength = buffer.length;
                        byte neighbour = keyBytes[(negIndexInverse ^ otherLength) + (negIndex | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (neighbour & ~negated)) - (byte) (neighbour ^ negated));
                        state = -34715366;
                        continue;
                    }
                // Whole-word step. With wordIndex a multiple of 4, offset3 is wordIndex − 1 −
                // (wordIndex | ~3) = wordIndex + 3, offset2 works out to wordIndex + 2 and offset1
                // to wordIndex + 1. For wordIndex 8, bytes 8 to 11 form one little-endian word
                // from the key and one from the data.
                case -1882653318:
                    {
                        int offset3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[offset3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offset2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = keyBytes[offset2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0x45bca602)) - (0x45bca602 & keyMid | keyHigh));
                        int offset1 = IndexMath.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyByte1 = keyBytes[offset1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[wordIndex] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) buffer[offset3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[offset2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (0xe56f6087 & dataMid | dataHigh));
                        int dataByte1 = buffer[offset1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[wordIndex] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // A comparison with NaN is never true, so the compare expression is 1, 1
                        // >>> 31 is 0, and the key word is shifted by zero bits.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b − 2(a & b) equals a ^ b, so mixed is the key word XOR the data
                        // word, before the final adjustment.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (mixed & 2 | -1983400303 - mixed);
                        // The result goes back little-endian into the same four bytes it was read
                        // from.
                        buffer[wordIndex] = (byte) word;
                        buffer[offset1] = (byte) (word >>> 8);
                        buffer[offset2] = (byte) (word >>> 16);
                        buffer[offset3] = (byte) (word >>> 24);
                        // (w ^ 4) + 2(w & 4) equals w + 4, so the index advances one whole word
                        // per pass.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = wordIndex;
                        // limit is length − length % 4, the end of the last whole word. For 10
                        // bytes the limit is 8, so the words at 0 and 4 are processed and bytes 8
                        // and 9 are left for the tail cases.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            nextState = 196573321;
                        }
                        if (more != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = nextState;
                        continue;
                    }
                // The only exit from the loop.
                case -625567707:
                    return;
                // Starts the tail: the key byte at length − tailCount is compared as a double, and
                // tailIndex takes the tail length. Against NaN the comparison yields 1, so the
                // test on −1 never clears flag here.
                case 172635213:
                    {
                        int length = buffer.length;
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                // Tail step. OffsetMath.combine gives length − 4·tailIndex. The data byte at
                // length − tailIndex is XORed, as k + d − 2(k & d), with the key byte at that same
                // position. The write slot comes from SlotMath.combine.
                case 614184219:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int combined = OffsetMath.combine(negIndex, -4, 1, length);
                        int otherLength = buffer.length;
                        byte dataByte = buffer[(otherLength ^ negIndex) + (otherLength & negIndex) * 2];
                        int thirdLength = buffer.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBytes[(~index & thirdLength) * 2 - (thirdLength ^ index)];
                        buffer[SlotMath.combine(0, length & 2 | combined, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants share no bits and sum to −1, so (A | t) + (B | t) is t
                        // − 1. tailCount thus steps down by one, and once tailIndex is below 2 the
                        // switch is left.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long position = tailIndex;
                        long limit = 2;
                        int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = 196573321;
                        }
                        if (done != 0) {
                            break;
                        }
                        continue;
                    }
                // Set-up case: binds keyBytes and buffer and resets wordIndex. (n ^ r) − 2(~n & r)
                // is n − r, so a length under 4, such as 3, gives 0 and clears flag; the next
                // state depends on whether a whole 4-byte word exists.
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            nextState = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = nextState;
                        }
                        keyBytes = key;
                        buffer = input;
                        wordIndex = 0;
                        continue;
                    }
                // tailCount is the number of bytes after the last whole word; when there are none,
                // the switch is left at once.
                case 1888416065:
                    {
                        tailCount = buffer.length % 4;
                        long position = tailCount;
                        long limit = 1;
                        int shortTail = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (shortTail != 0) {
                            state = 196573321;
                        }
                        if (shortTail != 0) {
                            break;
                        }
                        continue;
                    }
                // Unlisted labels are sent to a fixed state instead of ending the loop.
                default:
                    state = 196573321;
                    continue;
            }
            // Cases that break out of the switch, rather than continue, land here and take this
            // state.
            state = -518432968;
        }
    }

    /**
     * Holds no state. The constructor taking a DefaultConstructorMarker ignores it, and
     * emptySentinel is the shared instance built with null.
     */
    public static final class Sentinel {
        public Sentinel() {}

        public Sentinel(DefaultConstructorMarker marker) {}
    }
    public static final Sentinel emptySentinel = new Sentinel(null);

    // This file's own IndexMath: its combine differs from the package's.
    private static final class IndexMath {
        /**
         * Plain sum a + b + c − d. With the masks used for offset1, the two masked terms differ
         * only in bit 0, so the result is b + 1 for any even b.
         */
        static int combine(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }

    // This file's own OffsetMath: its combine differs from the package's.
    private static final class OffsetMath {
        /**
         * Returns d − a·b and ignores c. Called with (−tailIndex, −4, 1, length), it gives length
         * − 4·tailIndex.
         */
        static int combine(int a, int b, int c, int d) {
            return d - a * b;
        }
    }
}
