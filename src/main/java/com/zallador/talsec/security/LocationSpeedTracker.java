/*
 * Estimates how fast the device is moving by comparing two last known locations read at different
 * wall-clock times. A caller first calls updateLastSample to store a LocationSample. Then
 * calculateSpeedKmh measures the distance from that sample to the current last known location,
 * divides by the elapsed seconds, converts to km/h and stores the newer reading for the next call.
 * Every read goes through hasLocationPermission and getLastLocation, and a missing permission,
 * sample, manager or location yields 0. The provider name, permission name and null-check messages
 * are built at run time by passing byte arrays through decode before turning them into interned
 * strings.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LocationSpeedTracker {

    /**
     * Required: the constructor rejects a null context before storing it, and it is used only for
     * the permission check.
     */
    public final Context context;
    /**
     * May be null; getLastLocation then returns null, so calculateSpeedKmh returns 0 and
     * updateLastSample clears the stored sample.
     */
    public final LocationManager locationManager;
    /**
     * Reference reading for the next speed calculation; null until updateLastSample finds a
     * location.
     */
    public LocationSample lastSample;

    public LocationSpeedTracker(Context context, LocationManager locationManager) {
        byte[] message = new byte[0];
        // The message array is transformed in place with the given key before it becomes the
        // null-check message for context.
        decode(message, new byte[0]);
        Intrinsics.checkNotNull(context, new String(message, StandardCharsets.UTF_8).intern());

        this.context = context;
        this.locationManager = locationManager;
    }

    /**
     * True once a sample is stored, which tells a caller whether calculateSpeedKmh has a reference
     * point; without one it returns 0.
     */
    public final boolean hasLastSample() {
        return this.lastSample != null;
    }

    @SuppressLint("MissingPermission")
    public final void updateLastSample() {
        // Without permission the existing sample is kept rather than cleared.
        if (hasLocationPermission()) {
            Location lastLocation = getLastLocation();
            // A missing last known location clears the sample, so calculateSpeedKmh returns 0
            // until a location is stored again. The timestamp is the wall clock at this call, not
            // the fix time carried by the Location.
            this.lastSample = lastLocation != null ? new LocationSample(lastLocation, System.currentTimeMillis()) : null;
        }
    }

    // Speed in km/h between the stored sample and the last known location; the stored sample is replaced.
    @SuppressLint("MissingPermission")
    public final double calculateSpeedKmh() {
        Location lastLocation;
        if (!hasLocationPermission()) {
            return 0.0d;
        }

        LocationSample previousSample = this.lastSample;

        // When no current location is available the stored sample is left in place, so a later
        // call still measures from it.
        if (previousSample == null || (lastLocation = getLastLocation()) == null) {
            return 0.0d;
        }

        // This is wall-clock time, so if the clock moves backwards the elapsed time can be zero or
        // negative; the final check turns that into 0.
        long currentTimeMillis = System.currentTimeMillis();

        // distanceTo gives the straight-line distance in meters as a float.
        float distanceMeters = previousSample.getLocation().distanceTo(lastLocation);
        // Long milliseconds divided by the double constant give fractional seconds; for example,
        // 60 000 ms becomes 60.0.
        double time = (currentTimeMillis - previousSample.getTimeMillis()) / MILLIS_PER_SECOND;
        // The sample is replaced before returning, even when the result is 0 because no time
        // passed, so each call measures only the stretch since the previous call.
        this.lastSample = new LocationSample(lastLocation, currentTimeMillis);
        // The guard avoids dividing by zero or by a negative time. Worked example: 500 m over 60.0
        // s is about 8.33 m/s, and times 3.6 that gives 30 km/h.
        return time <= 0.0d ? 0.0d : ((distanceMeters / time) * MS_TO_KMH);
    }

    @SuppressLint("MissingPermission")
    public final Location getLastLocation() {
        LocationManager locationManager = this.locationManager;
        // With no manager there is nothing to query, and callers see the same result as having no
        // fix.
        if (locationManager == null) {
            return null;
        }
        byte[] provider = new byte[0];
        decode(provider, new byte[0]);
        // Only one provider's cached fix is read and no new fix is requested, so the result may be
        // stale or null.
        return locationManager.getLastKnownLocation(
                new String(provider, StandardCharsets.UTF_8).intern()
        );
    }

    public final boolean hasLocationPermission() {
        // The permission name is produced in place by decode, then passed to AppOpsChecker
        // together with the context.
        byte[] permission = new byte[0];
        decode(permission, new byte[0]);
        return AppOpsChecker.isPermissionGranted(
                this.context,
                new String(permission, StandardCharsets.UTF_8).intern()
        );
    }

    // Decodes the obfuscated bytes in place using the given key.
    public static void decode(byte[] data, byte[] key) {
        // Works in place: input and later buffer alias data, so the caller's array holds the
        // result afterwards, and keyBytes aliases key, which one branch also writes to. On each
        // pass a selector mixed from state picks the case; each case sets state for the next pass,
        // and case 1870596681 ends the method.
        byte[] input = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remaining = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xbeb383ec | masked) - (shifted & 0xbeb383ec | masked));
            int selector = -1171264002 - (folded & 2 | -130029571 - folded);
            // State is reset on every pass, so a case that continues without assigning state
            // proceeds from this value.
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        double value = keyBytes[IndexArithmetic.compute(0, length & 2 | MaskArithmetic.compute(negRemaining, -4, 1, length), negRemaining * 3, 1)];
                        // A comparison with NaN is false for both < and ==, so this expression is
                        // always 1, flag stays 1 and state 935800592 is chosen.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        // tailIndex takes the count of bytes left over after the whole four-byte
                        // groups.
                        tailIndex = remaining;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // The double negation leaves data.length % 4, and the test below computes
                        // length minus that remainder, the span covered by whole groups. For
                        // length 10 that is 8, so the group loop runs; for length 3 it is 0, and
                        // state -10521562 skips the group loop.
                        int tail = 0 - (0 - data.length % 4);
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // From here on, later cases read key and data through keyBytes and buffer.
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        // This equals length − tailIndex, which addresses the tail from the end of
                        // the array.
                        int target = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[target];
                        int currentLength = buffer.length;
                        byte other = keyBytes[(negIndex | currentLength) - (~negIndex & 0x45569591 & currentLength) + ((0x45569591 | negIndex) & currentLength)];
                        // The arithmetic reduces to current + other, truncated to a byte, and the
                        // result is written back into the key array itself.
                        keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of four this is offset + 3; offset 8
                        // gives 8 − 1 + 4 = 11. midIndex and lowIndex likewise come out as offset
                        // + 2 and offset + 1.
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = keyBytes[highIndex];
                        // Key bits come from the four key bytes at the same positions as the data
                        // bytes, so the key must be at least as long as the covered part of the
                        // data.
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int plusTwo = offset + 2;
                        int midIndex = plusTwo - (offset & 2);
                        int keyMid = keyBytes[midIndex] & 0xff;
                        int keyMidBits = keyMid * (~keyMid & 0x10000);
                        int keyPartial = CombineArithmetic.compute(keyMidBits, keyHighBits, 1, -1 - keyMidBits | -1 - keyHighBits);
                        int lowIndex = plusTwo + (-1 - offset | 0xfffffffe);
                        int keyLow = keyBytes[lowIndex] & 0xff;
                        int keyLowBits = keyLow * (~keyLow & 0x100);
                        int keyCombined = keyLowBits - 1 - (~keyPartial | keyLowBits);
                        int keyBase = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyBase | (~keyCombined | 0xd2faa664)) - (keyCombined & 0xd2faa664 | keyBase));
                        byte dataHigh = buffer[highIndex];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataMid = buffer[midIndex] & 0xff;
                        int dataMidBits = dataMid * (~dataMid & 0x10000);
                        int dataLow = buffer[lowIndex] & 0xff;
                        int dataLowBits = dataLow * (~dataLow & 0x100);
                        int dataBase = buffer[offset] & 0xff;
                        double keyValue = keyWord;
                        // The NaN comparison always yields 1, and 1 >>> 31 is 0, so shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int partHigh = -659933419 - (1983400305 - dataHighBits | dataHighBits & 2);
                        int partMid = (partHigh ^ ~dataMidBits) + (partHigh | dataMidBits) * 2 + 1;
                        int partBase = (partMid ^ dataBase) + (partMid & dataBase) * 2;
                        int dataWord = (partBase | dataLowBits) - (0x8249843b & ~dataLowBits & partBase) + ((dataLowBits | 0x8249843b) & partBase);
                        int result = XorArithmetic.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result is stored low byte first at offset, offset + 1, offset + 2
                        // and offset + 3.
                        buffer[offset] = (byte) result;
                        buffer[lowIndex] = (byte) (result >>> 8);
                        buffer[midIndex] = (byte) (result >>> 16);
                        buffer[highIndex] = (byte) (result >>> 24);
                        // This is equivalent to offset + 4, since x ^ 4 plus twice (x & 4) is x +
                        // 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = 0 - buffer.length % 4;
                        long position = offset;
                        // limit is length minus length % 4, the end of the last whole group; more
                        // is 1 exactly when offset is still below it.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // These are the bytes past the last whole group; the test against 1
                        // chooses between continuing from the reset state and leaving through the
                        // break.
                        remaining = buffer.length % 4;
                        long count = remaining;
                        long one = 1;
                        int below = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int dataLength = buffer.length;
                        // The index works out to length − tailIndex, and the key byte below uses
                        // the same index.
                        byte dataByte = buffer[(index ^ dataLength) - (~dataLength & index) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        // ~keyByte + 2·(keyByte | 1) equals keyByte ^ 1, so the stored byte is
                        // keyByte ^ dataByte, written back to position length − tailIndex. For
                        // length 10 and tailIndex 2 that position is 8.
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~tailIndex + 2·tailIndex is tailIndex − 1.
                        remaining = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long two = 2;
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = 935800592;
                    continue;
            }
            // Reached only through a break, which only the two tail-handling cases take.
            state = -1058029970;
        }
    }

    public static final class LocationSample {
        /**
         * Never null, because both the constructor and copy reject null.
         */
        public final Location location;
        /**
         * Wall-clock milliseconds taken by the tracker when the sample was created.
         */
        public final long timeMillis;

        public LocationSample(Location location, long timeMillis) {
            byte[] message = new byte[0];
            // This calls LocationSample.decode, which returns at once for the empty key given
            // here, so the message bytes reach the String unchanged.
            decode(message, new byte[0]);
            Intrinsics.checkNotNull(
                    location,
                    new String(message, StandardCharsets.UTF_8).intern()
            );

            this.location = location;
            this.timeMillis = timeMillis;
        }

        // Decodes the obfuscated bytes in place using the given key.
        public static void decode(byte[] data, byte[] key) {
            if (key.length == 0) return; // no key: the data stays as it is
            // The value from ClassKeys.keyFor feeds several of the constants below, including the
            // first block end and the starting index.
            int classKey = ClassKeys.keyFor(LocationSample.class, -1);
            int blockEnd = (classKey | 0x954fecc5) - ((0x14decc5 | classKey) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
            short[] keyWords = null;
            int state = -1740520186;
            int index = 0;
            short left = 0;
            short right = 0;
            short sum = 0;
            int round = 0;
            // Works in three phases. First, four 16-bit key words are built from key bytes. Next,
            // each whole four-byte group of data is transformed in place through 32 rounds. Last,
            // the leftover bytes are XORed with key bytes.
            while (true) {
                int mask;
                int base;
                switch (state) {
                    case -2143294076:
                        state = index < blockEnd ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // Each round updates right from left, then left from the new right,
                            // using shifts by 4 and 5, the key words and the running sum; sum
                            // changes each round through DeltaArithmetic.
                            int mixedLeft = (short) ((left << XorArithmetic.compute(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ left + sum;
                            short keyWord3 = keyWords[3];
                            int negShift = -(left >>> 5);
                            int combined = negShift | keyWord3;
                            int shifted = combined - negShift * 2 + (negShift ^ keyWord3 ^ combined);
                            int delta = -NegateArithmetic.compute(shifted | ~mixedLeft, 2, shifted - mixedLeft, 2);
                            right = (short) SubtractArithmetic.compute(right, 3, -(MaskArithmetic.compute(right, -4, 1, delta) | delta & 2), 1);
                            left -= (short) ((right << 4) + keyWords[0]) ^ (sum | right) - (0x22 & ~right & sum) + ((0x22 | right) & sum)
                                    ^ (right >>> 5) + keyWords[1];
                            sum = (short) DeltaArithmetic.compute(5638, 2, 29227, sum);
                            round++;
                            break;
                        }
                    case -1809249287:
                        {
                            Class<LocationSample> sampleClass = LocationSample.class;
                            byte first = data[index];
                            int low = 255 - (first | 0xff) + (ClassKeys.keyFor(sampleClass, first) + 34);
                            byte second = data[(1 & index) * 2 + (1 ^ index)];
                            // left and right are 16-bit halves read low byte first from the four
                            // data bytes starting at index.
                            left = (short) (((ClassKeys.keyFor(LocationSample.class, -3) - 1954201194 ^ 0x8b85418e) & second) << 8 | low);
                            int negIndex = -index;
                            int combined = negIndex | 2;
                            // The first index expression equals index + 2.
                            right = (short) (data[combined - negIndex * 2 + (negIndex ^ 2 ^ combined)] & 0xff | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            round = 0;
                            break;
                        }
                    case -1740520186:
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int highByte = (key[index * 2 + ((ClassKeys.keyFor(LocationSample.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassKeys.keyFor(LocationSample.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            // (h ^ l) + (l & h) equals h | l, so each key word joins a high byte
                            // and a low byte.
                            keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                            index++;
                            mask = ((ClassKeys.keyFor(LocationSample.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            base = -533943416;
                            state = base ^ mask;
                            continue;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int combined = negLength | negIndex;
                            // Target and source both resolve to length − index, XORed with
                            // key[index % 8]. For length 10, index starts at 2, so byte 8 and then
                            // byte 9 change.
                            data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            mask = CombineArithmetic.compute(2, -3, 268567684, (ClassKeys.keyFor(LocationSample.class, -1) | 0x6d1bd13) & 0x468d5000);
                            base = 836032333;
                            state = base ^ mask;
                            continue;
                        }
                    case 766056152:
                        if (index < 4) {
                            mask = StateArithmetic.compute(1913346235, 2, -1913346236, 1);
                            base = -717449014;
                            state = base ^ mask;
                            continue;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassKeys.keyFor(LocationSample.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        // The block end is the last multiple of four not past the length, so an
                        // array shorter than four bytes skips the rounds entirely.
                        blockEnd = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        // Loops down until index reaches 0.
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // The halves are written back low byte first over the same four bytes, and
                        // then index moves to the next group.
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[OffsetArithmetic.compute(-1, 2, 2, 2, index)] = (byte) ((MaskConstants.compute(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassKeys.keyFor(LocationSample.class, -3) + 2092810519 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        // Exactly 32 rounds run on each group before the write-back.
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        mask = SubtractArithmetic.compute(45165696, 3, -MaskArithmetic.compute(45165696, -4, 1, -1811807712), 1);
                        base = -361272203;
                        state = base ^ mask;
                        continue;
                }
                state = 2093236949;
            }
        }

        public final long getTimeMillis() {
            return this.timeMillis;
        }

        public final Location getLocation() {
            return this.location;
        }

        /**
         * Returns the same field as getTimeMillis.
         */
        public final long getTimestamp() {
            return this.timeMillis;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LocationSample)) {
                return false;
            }
            LocationSample locationSample = (LocationSample) other;
            // Two samples are equal when both the location (compared with Intrinsics.areEqual) and
            // the time match.
            if (Intrinsics.areEqual(this.location, locationSample.location) && this.timeMillis == locationSample.timeMillis) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal samples share a hash
            // code.
            return ((this.location.hashCode() * 31) + Long.hashCode(this.timeMillis));
        }

        @Override
        public String toString() {
            byte[] prefix = new byte[0];
            // Each piece goes through decode with an empty key, which returns immediately, so the
            // bytes pass to String as written.
            decode(prefix, new byte[0]);
            String prefixText = new String(prefix, StandardCharsets.UTF_8).intern();
            byte[] separator = new byte[0];
            decode(separator, new byte[0]);
            String separatorText = new String(separator, StandardCharsets.UTF_8).intern();
            byte[] suffix = {-27};
            decode(suffix, new byte[0]);
            String suffixText = new String(suffix, StandardCharsets.UTF_8).intern();
            // The location comes first and the time second, set among the three text pieces.
            return prefixText + this.location + separatorText + this.timeMillis + suffixText;
        }

        /**
         * Returns location, like getLocation.
         */
        public final Location component1() {
            return this.location;
        }

        /**
         * Bit 1 of mask keeps the current location and bit 2 keeps the current time; with mask 3
         * the copy repeats both fields.
         */
        public static LocationSample copyWithDefaults(LocationSample locationSample, Location location, long timeMillis, int mask, Object marker) {
            if ((mask & 1) != 0) {
                location = locationSample.location;
            }
            if ((mask & 2) != 0) {
                timeMillis = locationSample.timeMillis;
            }
            return locationSample.copy(location, timeMillis);
        }

        /**
         * Checks location the same way the constructor does, then builds a fresh sample.
         */
        public final LocationSample copy(Location location, long timeMillis) {
            byte[] message = new byte[0];
            decode(message, new byte[0]);
            Intrinsics.checkNotNull(location, new String(message, StandardCharsets.UTF_8).intern());
            return new LocationSample(location, timeMillis);
        }
    }

    /**
     * Holds no state; its single instance is created in the static field below.
     */
    public static final class Companion {
        public Companion() {}
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * 1 m/s equals 3.6 km/h.
     */
    public static final double MS_TO_KMH = 3.6d;
    public static final double MILLIS_PER_SECOND = 1000.0d;

    public static final Companion Companion = new Companion(null);

}
