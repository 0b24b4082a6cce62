/*
 * Holds an enabled flag with a name and a value in final fields, shaped like a Kotlin data class:
 * a checked constructor, a default-argument constructor, copy and copy$default, and equals,
 * hashCode and toString over all three fields. The null-check labels and the toString text pieces
 * come from byte arrays passed through transformBytes and decoded as UTF-8. Several accessors
 * return the same field under different names.
 */
package com.zallador.talsec.security;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ReportEntry {
    public final boolean enabled;
    public final String name;
    public final String value;

    /**
     * Rejects a null name or value through checkNotNullParameter, whose parameter label comes from
     * transformed bytes, before any field is assigned.
     */
    public ReportEntry(boolean enabled, String name, String value) {
        byte[] nameLabel = {};
        transformBytes(nameLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, new String(nameLabel, charset).intern());
        byte[] valueLabel = {};
        transformBytes(valueLabel, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, new String(valueLabel, charset).intern());
        this.enabled = enabled;
        this.name = name;
        this.value = value;
    }

    /**
     * Default-argument entry: bit 1 of mask forces enabled to true, so mask 1 with enabled false
     * yields true; name and value are taken as given and still pass the null checks.
     */
    public ReportEntry(boolean enabled, String name, String value, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? true : enabled, name, value);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Returns the same field as getValue, just as getRawName returns the same field as getName.
     */
    public final String getRawValue() {
        return this.value;
    }

    public final String getRawName() {
        return this.name;
    }

    /**
     * Builds a new entry instead of changing this one; the null checks run here and again in the
     * constructor.
     */
    public final ReportEntry copy(boolean enabled, String name, String value) {
        byte[] nameLabel = {};
        transformBytes(nameLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, new String(nameLabel, charset).intern());
        byte[] valueLabel = {};
        transformBytes(valueLabel, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, new String(valueLabel, charset).intern());
        return new ReportEntry(enabled, name, value);
    }

    /**
     * Mask bits choose which arguments fall back to this entry's fields: 1 for enabled, 2 for
     * name, 4 for value. Example: mask 6 keeps the given enabled but copies name and value, so
     * only the flag can change.
     */
    public static ReportEntry copy$default(ReportEntry reportEntry, boolean enabled, String name, String value, int mask, Object marker) {
        if ((mask & 1) != 0) {
            enabled = reportEntry.enabled;
        }
        if ((mask & 2) != 0) {
            name = reportEntry.name;
        }
        if ((mask & 4) != 0) {
            value = reportEntry.value;
        }
        return reportEntry.copy(enabled, name, value);
    }

    /**
     * Matches only another ReportEntry with the same flag and equal name and value; the identity
     * check settles the self case first.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportEntry)) {
            return false;
        }
        ReportEntry reportEntry = (ReportEntry) other;
        if (this.enabled != reportEntry.enabled || !kotlin.jvm.internal.Intrinsics.areEqual(this.name, reportEntry.name) || !kotlin.jvm.internal.Intrinsics.areEqual(this.value, reportEntry.value)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the same field as isEnabled.
     */
    public final boolean isEnabledState() {
        return this.enabled;
    }

    @Override
    public int hashCode() {
        // Computes (h(enabled)*31 + h(name))*31 + h(value), where Boolean.hashCode gives 1231 for
        // true and 1237 for false; the constructor's null checks keep name and value non-null
        // here, and equal entries hash alike because equals compares the same fields.
        int hash = (Boolean.hashCode(this.enabled) * 31 + this.name.hashCode()) * 31;
        return this.value.hashCode() + hash;
    }

    /**
     * Joins four transformed labels with the fields in this order: prefix, enabled, name label,
     * name, value label, value, suffix.
     */
    @Override
    public String toString() {
        boolean enabled = this.enabled;
        String name = this.name;
        String value = this.value;
        byte[] prefix = {};
        transformBytes(prefix, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String prefixText = new String(prefix, charset).intern();
        byte[] nameLabel = {};
        transformBytes(nameLabel, new byte[]{});
        String nameText = new String(nameLabel, charset).intern();
        byte[] valueLabel = {};
        transformBytes(valueLabel, new byte[]{});
        String valueText = new String(valueLabel, charset).intern();
        byte[] suffix = {-10};
        transformBytes(suffix, new byte[]{});
        String suffixText = new String(suffix, charset).intern();
        return new StringBuilder().append(prefixText).append(enabled).append(nameText).append(name).append(valueText).append(value).append(suffixText).toString();
    }

    // Transforms the data bytes in place using the key bytes, driven by a state machine.
    public static void transformBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // After setup, output aliases data and keyBytes aliases key, so both caller arrays change
        // in place.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int tailCursor = 0;
        int state = 1180709023;
        byte[] output = null;
        while (true) {
            // highBits equals state shifted left 24 and lowBits is state shifted right 8 unsigned;
            // their sum goes through constant folding to pick the case.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int lowBits = state >>> 8;
            int flag = 1;
            int mixed = OpaqueSum.sum(lowBits, highBits, 1, -1 - lowBits | -1 - highBits);
            int selectorBase = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            // state is reset before the switch: cases that continue keep the value they set, and
            // cases that break reach the assignment after the switch.
            state = 1621215041;
            switch (selectorBase - 814310662 - (selectorBase & 0xcf769afa) * 2) {
                // Reads the key byte at length - tail; its NaN comparison yields 1, so flag stays
                // 1. tailCursor then takes the leftover byte count.
                case -2000520841:
                    {
                        int length = output.length;
                        int tailCount = 0 - (0 - tail);
                        double keyByte = (byte) keyBytes[(length & ~tailCount) * 2 - (length ^ tailCount)];
                        if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailCursor = tail;
                        continue;
                    }
                // Word step: with offset a multiple of 4, index3 and index2 reduce to offset+3 and
                // offset+2, and the key bytes pack into an int with offset as the lowest byte,
                // since (x & ~b) + b equals x | b.
                case -870579640:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0xb46b5cf6)) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int index1 = OpaqueDifference.difference(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) output[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (0xaf2f3113 & dataMid | dataHigh));
                        int dataByte1 = output[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = OpaqueSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(output[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ c) + 2*(a & c) equals a + c, so the key word is offset by the
                        // constant 0xe715d017 before its XOR with the data word.
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        int mixedWord = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        output[offset] = (byte) mixedWord;
                        output[index1] = (byte) (mixedWord >>> 8);
                        output[index2] = (byte) (mixedWord >>> 16);
                        output[index3] = (byte) (mixedWord >>> 24);
                        // (offset ^ 4) + 2*(offset & 4) equals offset + 4, and limit reduces to
                        // length minus the OpaqueRemainder result; another word follows while
                        // offset is below it.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = output.length;
                        int remainder = OpaqueRemainder.remainder(output.length, 4, 0, 0);
                        long position = offset;
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        // Leftover bytes after whole words, 0 to 3; noTail is 1 only when that is
                        // 0, so 8 bytes give 0 and 7 give 3.
                        tail = output.length % 4;
                        long tailLong = tail;
                        long one = 1;
                        int noTail = (tailLong < one ? -1 : tailLong == one ? 0 : 1) >>> 31 & 1;
                        if (noTail != 0) {
                            state = 986083301;
                        }
                        if (noTail != 0) {
                            continue;
                        }
                        break;
                    }
                case 298177592:
                    {
                        // (s ^ t) + 2*(s & t) equals s + t, so the target key byte gains the
                        // source byte, changing the caller's key array.
                        int length = output.length;
                        int negCursor = 0 - tailCursor;
                        int targetIndex = OpaqueIndex.index(0, length & 2 | OpaqueOffset.offset(negCursor, -4, 1, length), negCursor * 3, 1);
                        byte target = keyBytes[targetIndex];
                        int otherLength = output.length;
                        int cursor = 0 - negCursor;
                        int combined = cursor | otherLength;
                        byte source = keyBytes[OpaquePosition.position(cursor, 2, combined, otherLength ^ cursor ^ combined)];
                        keyBytes[targetIndex] = (byte) ((byte) (source ^ target) + (byte) ((byte) 2 * (byte) (source & target)));
                        state = 1565752577;
                        continue;
                    }
                // The loop's only exit; the method's other return is the early one at its top.
                case 373627814:
                    return;
                // Tail step with cursor c: both indexes reduce to length - c, and (k - d) + 2*(~k
                // & d) equals k ^ d, so that data byte is XORed with the key byte. With length 7,
                // cursors 3, 2, 1 touch indexes 4, 5, 6.
                case 975213712:
                    {
                        int length = output.length;
                        int negCursor = 0 - tailCursor;
                        int dataLength = output.length;
                        int invertedCursor = ~negCursor;
                        byte dataByte = output[(dataLength | negCursor) - (invertedCursor & 0xd8e528c6 & dataLength) + ((negCursor | 0xd8e528c6) & dataLength)];
                        int bufferLength = output.length;
                        byte keyByte = keyBytes[(invertedCursor ^ bufferLength) + (bufferLength | negCursor) * 2 + 1];
                        output[(length | negCursor) * 2 - (length ^ negCursor)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~c + 2*c equals c - 1; done is 1 when the cursor just used was below 2.
                        tail = ~tailCursor + tailCursor * 2;
                        long cursorLong = tailCursor;
                        long two = 2;
                        int done = (cursorLong < two ? -1 : cursorLong == two ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = 986083301;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                case 1548321255:
                    {
                        // Setup: (a & ~b) - (~a & b) equals a - b, so the test is length - length
                        // % 4; flag drops to 0 when no whole 4-byte word exists.
                        int length = data.length;
                        int tailCount = 0 - (0 - data.length % 4);
                        if ((length & ~tailCount) - (~length & tailCount) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        output = input;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            state = -1138188205;
        }
    }
}
