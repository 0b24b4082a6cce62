/*
 * Checks whether the installer package name starts with one of two decoded prefixes or with any
 * alternative store from ThreatInfo, and runs a masked, checksummed exchange of that store list
 * with the native BNatives layer. initialize validates the context and calls runCheck, which
 * passes a CheckTask built from this check and the context to runTimed and forwards what it
 * returns to reportResult. evaluate joins both checks: it runs the installer test first, writes
 * that result to the COMPROMISED flag position, then runs checkIntegrity and wraps both in a
 * CheckResult. Every text label is made by decodeBytes, read as UTF-8 and interned.
 */
package com.zallador.talsec.security;

import android.content.Context;

import androidx.security.BNatives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import tasks.CheckTask;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class InstallerIntegrityCheck extends InstallerIntegrityCheckBase {
    /**
     * Built once in the static initializer from decoded bytes. Interning makes it the same
     * instance as any equal interned string.
     */
    public static final String internedLiteral;
    public static final String internedLiteralB;
    /**
     * Created through the marker constructor, whose argument is ignored.
     */
    public static final Sentinel sentinel;
    /**
     * Source of the installer package name and the alternative store list. Both installer checks
     * read it, so it must be set before either runs.
     */
    public final ThreatInfo info;

    static {
        // Each literal is decoded in place with its key, then read as UTF-8 and interned. Every
        // later label in the class is built the same way.
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        internedLiteral = new String(bits, charset).intern();
        byte[] bits2 = {};
        decodeBytes(bits2, new byte[]{});
        internedLiteralB = new String(bits2, charset).intern();
        sentinel = new Sentinel(null);
    }

    /**
     * The base constructor receives the first three arguments before any null check runs. After
     * that, Kotlin's Intrinsics checks each argument and fails fast, naming the parameter in its
     * message.
     */
    public InstallerIntegrityCheck(ThreatReporter reporter, BitField flags, ThreatSink sink, ThreatInfo threatInfo) {
        super(reporter, flags, sink);
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(reporter, new String(bits, charset).intern());
        byte[] bits2 = {};
        decodeBytes(bits2, new byte[]{});
        Intrinsics.checkNotNullParameter(flags, new String(bits2, charset).intern());
        byte[] bits3 = {};
        decodeBytes(bits3, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(bits3, charset).intern());
        byte[] bits4 = {};
        decodeBytes(bits4, new byte[]{});
        Intrinsics.checkNotNullParameter(threatInfo, new String(bits4, charset).intern());
        // Assigned only after all four null checks pass, so a constructed instance always holds a
        // non-null info.
        this.info = threatInfo;
    }

    /**
     * Static entry point that calls isFromTrustedInstaller before checkIntegrity. A check entry
     * recorded by the installer test therefore always comes before any result from the native
     * exchange. The third CheckResult argument is always true.
     */
    public static final CheckResult evaluate(InstallerIntegrityCheck integrityCheck, Context context) {
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(integrityCheck, new String(bits, charset).intern());
        byte[] bits2 = {};
        decodeBytes(bits2, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(bits2, charset).intern());
        boolean trustedInstaller = integrityCheck.isFromTrustedInstaller();
        // The installer result itself, not its negation, is passed as the value for the
        // COMPROMISED position.
        integrityCheck.flags.updateFlag(FlagTable.BitPosition.COMPROMISED, trustedInstaller);
        return new CheckResult(trustedInstaller, integrityCheck.checkIntegrity(context), true);
    }

    // Sends the checksummed, masked alternative stores to the native layer and validates its checksummed reply.
    public final boolean checkIntegrity(Context context) {
        // Two independent random bytes are drawn per call. xorKey seeds the checksum and maskKey
        // hides every byte sent, so repeated calls send different bytes for the same store list.
        Random random = Random.Default;
        byte xorKey = ArraysKt.first(random.nextBytes(1));
        byte maskKey = ArraysKt.first(random.nextBytes(1));
        BNatives natives = BNatives.a;
        String[] alternativeStores = this.info.getAlternativeStores();
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(alternativeStores, new String(bits, charset).intern());
        // A comma follows every store, including the last. For example, ["a","b"] becomes "a,b,",
        // and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (String str : alternativeStores) {
            sb.append(str);
            sb.append(',');
        }
        String joined = sb.toString();
        byte[] bits2 = {};
        decodeBytes(bits2, new byte[]{});
        Charset charset2 = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(joined, new String(bits2, charset2).intern());
        // The string is encoded as UTF-8. The checksum starts at xorKey and XORs in each byte.
        // With xorKey 0x10 and "a," (0x61, 0x2C): 0x10^0x61 = 0x71, then 0x71^0x2C = 0x5D.
        byte[] plainBytes = StringsKt.encodeToByteArray(joined);
        int length = plainBytes.length;
        byte checkSum = xorKey;
        for (int i = 0; i < length; i++) {
            checkSum ^= plainBytes[i];
        }
        // The checksum byte is appended last, so the native side can separate it from the text.
        byte[] payload = ArraysKt.plus(plainBytes, checkSum);
        int payloadLength = payload.length;
        // Each payload byte, checksum included, is XORed with maskKey. The values are boxed into a
        // list and converted back to an array for the call.
        ArrayList masked = new ArrayList<>(payloadLength);
        for (byte value : payload) {
            masked.add(Byte.valueOf((byte) (value ^ maskKey)));
        }
        // Both keys travel with the masked payload. A null reply is treated as a failed exchange
        // below.
        byte[] result = natives.i(context, CollectionsKt.toByteArray(masked), xorKey, maskKey);
        byte[] bits3 = {};
        decodeBytes(bits3, new byte[]{});
        Charset charset3 = StandardCharsets.UTF_8;
        // This decoded label is the first argument of every addResult call in this method.
        String internedLiteral2 = new String(bits3, charset3).intern();
        String failureDetail = null;
        byte[] originalBytes;
        // On a null reply a result is recorded but no detail is kept, so addCheck is skipped and
        // the method goes on to return true.
        if (result == null) {
            byte[] bits4 = {};
            decodeBytes(bits4, new byte[]{});
            addResult(internedLiteral2, new String(bits4, charset3).intern());
            originalBytes = null;
        } else {
            int resultLength = result.length;
            // The reply is unmasked with the same maskKey. Its last byte is the reply checksum and
            // the rest is the reply data. An empty reply makes last throw NoSuchElementException.
            ArrayList unmasked = new ArrayList<>(resultLength);
            for (byte value : result) {
                unmasked.add(Byte.valueOf((byte) (value ^ maskKey)));
            }
            originalBytes = CollectionsKt.toByteArray(CollectionsKt.dropLast(unmasked, 1));
            byte finalCheckSum = ((Number) CollectionsKt.last(unmasked)).byteValue();
            // xorKey is reused as the expected checksum: it is XORed with each reply data byte.
            // With xorKey 0x10 and data 0x41, the expected checksum is 0x51. A one-byte reply has
            // no data, so the expected value stays xorKey.
            if (result.length != 1) {
                int originalLength = originalBytes.length;
                for (int i = 0; i < originalLength; i++) {
                    xorKey ^= originalBytes[i];
                }
            }
            // The branches are tested in order and the first match wins. A checksum mismatch
            // records a result and drops the data before any marker comparison.
            if (finalCheckSum != xorKey) {
                byte[] bits4 = {};
                decodeBytes(bits4, new byte[]{});
                Charset charset4 = StandardCharsets.UTF_8;
                addResult(internedLiteral2, new String(bits4, charset4).intern());
                originalBytes = null;
            } else if (Arrays.equals(originalBytes, oneMarker)) {
                byte[] bits5 = {};
                decodeBytes(bits5, new byte[]{});
                Charset charset5 = StandardCharsets.UTF_8;
                addResult(internedLiteral2, new String(bits5, charset5).intern());
                originalBytes = null;
            } else if (Arrays.equals(originalBytes, this.failMarker)) {
                byte[] bits6 = {};
                decodeBytes(bits6, new byte[]{});
                Charset charset6 = StandardCharsets.UTF_8;
                addResult(internedLiteral2, new String(bits6, charset6).intern());
                originalBytes = null;
            } else if (Arrays.equals(originalBytes, zeroMarker)) {
                originalBytes = null;
            }
        }
        // Any reply data left at this point, one that passed the checksum but matched no marker,
        // is read as UTF-8 text. It is stored as a check detail and makes the method return false.
        if (originalBytes != null) {
            Charset utf8 = Charsets.UTF_8;
            failureDetail = new String(originalBytes, utf8);
        }
        if (failureDetail != null) {
            byte[] bits7 = {};
            decodeBytes(bits7, new byte[]{});
            Charset charset7 = StandardCharsets.UTF_8;
            addCheck(new String(bits7, charset7).intern(), failureDetail);
            return false;
        }
        return true;
    }

    /**
     * Validates the context, then times a CheckTask of kind 8 built from this check and the
     * context, and reports its result.
     */
    public final void runCheck(Context context) {
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(bits, charset).intern());
        reportResult(runTimed(new CheckTask(8, this, context)));
    }

    /**
     * A missing installer name is replaced by a decoded default, so the prefix tests below never
     * receive null.
     */
    public final boolean isFromTrustedInstaller() {
        String source = this.info.getInstallerPackageName();
        if (source == null) {
            byte[] bits = {};
            decodeBytes(bits, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            source = new String(bits, charset).intern();
        }
        byte[] bits2 = {};
        decodeBytes(bits2, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String first = new String(bits2, charset).intern();
        boolean trusted = false;
        // Both fixed prefixes are always tested. The matches are case-sensitive because ignoreCase
        // is false.
        boolean matchesFirst = StringsKt.startsWith(source, first, false);
        byte[] bits3 = {};
        decodeBytes(bits3, new byte[]{});
        boolean matchesSecond = StringsKt.startsWith(source, new String(bits3, charset).intern(), false);
        String[] alternativeStores = this.info.getAlternativeStores();
        byte[] bits4 = {};
        decodeBytes(bits4, new byte[]{});
        Intrinsics.checkNotNullExpressionValue(alternativeStores, new String(bits4, charset).intern());
        int length = alternativeStores.length;
        int i = 0;
        boolean matchesStore;
        // Stops at the first store that is a prefix of the installer name. For example, store
        // "com.x" matches installer "com.x.y". An empty store array leaves matchesStore false.
        while (true) {
            if (i >= length) {
                matchesStore = false;
                break;
            }
            String store = alternativeStores[i];
            // A null entry in the store array throws here instead of being skipped.
            Intrinsics.checkNotNull(store);
            if (StringsKt.startsWith(source, store, false)) {
                matchesStore = true;
                break;
            }
            i++;
        }
        if (matchesSecond || matchesFirst || matchesStore) {
            trusted = true;
        }
        // Only a positive result records a check entry, and that entry carries the installer name.
        // A negative result records nothing.
        if (trusted) {
            byte[] bits5 = {};
            decodeBytes(bits5, new byte[]{});
            Charset charset2 = StandardCharsets.UTF_8;
            addCheck(new String(bits5, charset2).intern(), source);
        }
        return trusted;
    }

    /**
     * Case-sensitive prefix test with the same semantics as the calls in isFromTrustedInstaller.
     */
    public final boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    // Decodes data in place using key.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Runs as a state machine. On each pass a case selector is derived from state by bit
        // mixing, and the chosen case sets the next state. Work on the data happens only in the
        // cases that touch target and keyBytes.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + high - (shifted & high);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            // fallback, the default next state and flag are reset on every pass, so a case that
            // does not set state itself moves to a fixed state.
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                // Rewrites one key byte near the end of the key as the byte sum of two key bytes.
                // The subtraction form there works out to other + current.
                case -1970406716:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((0x23ed3929 | negIndex) & length);
                        byte current = keyBytes[position];
                        int targetLength = target.length;
                        byte other = keyBytes[(notNegIndex ^ targetLength) + (negIndex | targetLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                // Handles one four-byte word. For offsets that are multiples of four, the indexes
                // work out to offset+3, offset+2 and offset+1.
                case -1882653318:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0x45bca602)) - (0x45bca602 & keyMid | keyHigh));
                        int index1 = IndexMixer.mix(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        // The four data bytes at the same indexes are packed the same way as the
                        // key bytes, so the key word and data word line up byte for byte.
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (0xe56f6087 & dataMid | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = (dataShifted + dataUpper - (dataShifted & dataUpper) & ~dataByte0) + dataByte0;
                        double keyAsDouble = keyWord;
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // The form a + b − 2(a & b) equals a XOR b, so key word and data word are
                        // XORed before the fixed-constant step.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The word is written back little-endian: its low byte goes to offset and
                        // its high byte to offset+3.
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // (offset ^ 4) + 2(offset & 4) equals offset + 4. The limit is length −
                        // length % 4, so a 10-byte array gets words at 0 and 4, and bytes 8 and 9
                        // are left for the tail cases.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = offset;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            fallback = 196573321;
                        }
                        if (more != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallback;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                // Tail step. The data byte and key byte both sit at length − tailIndex. They are
                // XORed, and the result is stored at the index returned by ArithmeticHelper.mix.
                case 614184219:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int mixedIndex = OffsetMixer.mix(negIndex, -4, 1, length);
                        int dataLength = target.length;
                        byte dataByte = target[(dataLength ^ negIndex) + (dataLength & negIndex) * 2];
                        int keyLength = target.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBytes[(~index & keyLength) * 2 - (keyLength ^ index)];
                        target[ArithmeticHelper.mix(0, length & 2 | mixedIndex, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        remainder = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long limit = 2;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        }
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int negRemainder = 0 - (0 - data.length % 4);
                        if ((length ^ negRemainder) - (~length & negRemainder) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            fallback = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = fallback;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        remainder = target.length % 4;
                        long current = remainder;
                        long limit = 1;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        }
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                // Any selector without a case moves to the same fixed state, so the loop never
                // stalls on an unknown value.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only when a case breaks out of the switch rather than continuing. It sets
            // the state used for the next pass.
            state = -518432968;
        }
    }

    @Override
    public void initialize(Context context) {
        byte[] bits = {};
        decodeBytes(bits, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Override entry point. It checks the context and starts the timed check.
        Intrinsics.checkNotNullParameter(context, new String(bits, charset).intern());
        runCheck(context);
    }

    /**
     * Holds no state. Both constructors do nothing, and the static initializer uses the marker
     * form.
     */
    public static final class Sentinel {
        public Sentinel() {}

        public Sentinel(DefaultConstructorMarker marker) {}
    }

    // This file's own IndexMixer: its mix differs from the package's.
    private static final class IndexMixer {
        /**
         * Returns a + b + c − d. decodeBytes passes the offset ANDed with two masks that differ
         * only in bit 0, so for even offsets those terms cancel and the result is offset + 1.
         */
        static int mix(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
