/*
 * Base probe that turns a CheckResult into sink activity. applyUpdate records the result under a
 * decoded label, flushes evidence when the result reports an issue, and reports a code when the
 * result is detected; both of those use the sink's locale count. Every label and null-check
 * message is built at run time by transformBytes, which rewrites a byte array in place against a
 * key array before the bytes are read as UTF-8 and interned. Subclasses keep the sink passed to
 * the constructor and inherit false triggered and blocking answers.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ConfigurationBase extends BaseProbe {

    /**
     * Both arguments go through Kotlin's checkNotNull with a decoded message, so a null fails
     * before the sink field is set; the sink is stored in this class as well so that applyUpdate
     * can use it.
     */
    public ConfigurationBase(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNull(reporter, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNull(sink, new String(secondBytes, charset).intern());

        this.sink = sink;
    }

    /**
     * A null result fails the check first. The timed result is recorded on every call; an issue
     * adds an evidence flush and a detection adds a code report, and a result that is both does
     * the flush before the report.
     */
    public final void applyUpdate(CheckResult result) {
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNull(result, new String(firstBytes, charset).intern());

        sink.getCounts().getLocaleCount();
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[]{});
        recordTimedResult(new String(secondBytes, charset).intern(), result);

        if (result.hasIssue()) {
            byte[] thirdBytes = {};
            transformBytes(thirdBytes, new byte[]{});
            flushEvidenceIfChanged(new String(thirdBytes, charset).intern(), sink.getCounts().getLocaleCount());
        }

        if (result.isDetected()) {
            // The locale count doubles as the level passed along with the decoded code string.
            Integer level = sink.getCounts().getLocaleCount();
            byte[] thirdBytes = {};
            transformBytes(thirdBytes, new byte[]{});
            sink.reportCode(level, new String(thirdBytes, charset).intern());
        }
    }

    /**
     * Both answers are fixed at false for this class, whatever applyUpdate has seen.
     */
    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    // Decodes data in place using key.
    private static void transformBytes(byte[] data, byte[] key) {
        // Runs as a loop over an int state: each pass turns state into a case label, that case
        // does one step and sets the next state, and label 769572960 returns. Four-byte blocks are
        // handled first, then the one to three bytes left at the end. Key must be at least as long
        // as data, because the tail steps index it at the same positions as data.
        byte[] input = data;
        byte[] dataBytes = null;
        // Starting state; every case label is reached only through the mixing at the loop head, so
        // changing any state constant reroutes the whole walk.
        int state = -585497720;
        int tailIndex = 0;
        int blockIndex = 0;
        int tailCount = 0;
        byte[] keyBytes = null;
        while (true) {
            // The product form equals state << 24 whether or not bit 24 is set, so high holds the
            // low byte at the top and shifted holds the other three bytes before the constant
            // mixing picks the label.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | high) - (shifted & 0xf1cb17fb | high));
            int adjusted = -1081514022 - (folded & 2 | -10362931 - folded);
            int next = StateMath.select(adjusted | 0xe67a7917, 2, adjusted, -428181225);
            // Default state for a pass; cases that continue overwrite it, and a case that breaks
            // falls through to the reset after the switch.
            state = 2100390411;
            int flag = 1;
            switch (next) {
                case -1819084085:
                    {
                        // Tail step: every index here reduces to length - tailIndex, since (a|b)*2
                        // - (a^b) equals a + b. The new data byte 2*(k|c) - k - c equals k XOR c;
                        // e.g. k=0x0F and c=0x3C give 126 - 15 - 60 = 0x33.
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        int secondLength = dataBytes.length;
                        int back = 0 - negTail;
                        byte current = dataBytes[(secondLength & ~back) - (~secondLength & back)];
                        int thirdLength = dataBytes.length;
                        byte keyByte = keyBytes[(thirdLength | negTail) - (~negTail & 0x9bfb9859 & thirdLength) + ((0x9bfb9859 | negTail) & thirdLength)];
                        dataBytes[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long left = tailIndex;
                        long right = 2;
                        // The three-way compare shifted right by 31 is 1 only for -1, so more is 1
                        // exactly when tailIndex < 2; e.g. tailIndex 1 gives -1, then 1.
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (more != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        // The masked expression reduces to length + negRemainder, which is the
                        // length rounded down to a multiple of 4; e.g. 10 gives 8. When it is 0
                        // (fewer than four bytes), flag drops to 0 and state goes to the same
                        // state the block loop exits to.
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // The working arrays are bound only here, so every other case relies on
                        // this setup running first.
                        keyBytes = key;
                        dataBytes = input;
                        blockIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        // Key step: pos and the second read both reduce to length - tailIndex, so
                        // the byte is combined with itself. The arithmetic works out to doubling
                        // it mod 256; e.g. 3 becomes 6. The key array is therefore written, and
                        // each caller passes a fresh one.
                        int pos = (length | negTail) - (~negTail & 0xe14783f0 & length) + ((0xe14783f0 | negTail) & length);
                        byte current = keyBytes[pos];
                        int secondLength = dataBytes.length;
                        byte prev = keyBytes[(negTail | secondLength) * 2 - (secondLength ^ negTail)];
                        int negated = (byte) 0 - (byte) current;
                        int merged = negated | prev;
                        keyBytes[pos] = (byte) ((byte) ((byte) merged - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (prev ^ negated ^ merged));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // Block step for a blockIndex that is a multiple of 4: idx3, idx2 and idx1
                        // reduce to blockIndex + 3, + 2 and + 1.
                        int idx3 = blockIndex + 4 + (-1 - blockIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        // This product form equals the signed byte shifted left 24; e.g. 0xFF
                        // gives 0xFF000000. Likewise, x*(~x & 0x10000) is x<<16, because a byte
                        // value never has bit 16 set.
                        int key3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int evenBit = blockIndex & 2;
                        int idx2 = blockIndex + 2 - evenBit;
                        int key2 = keyBytes[idx2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x10000);
                        int keyAcc = ~((key3 | (~key2Shifted | 0x1bdaa809)) - (key2Shifted & 0x1bdaa809 | key3));
                        int idx1 = blockIndex + 1 - (blockIndex & 1);
                        int key1 = keyBytes[idx1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x100);
                        int keyAcc2 = ~((keyAcc | (~key1Shifted | 0x4f34c9ef)) - (key1Shifted & 0x4f34c9ef | keyAcc));
                        int key0 = keyBytes[blockIndex] & 0xff;
                        int keyWord = MixMath.mix(keyAcc2, key0, 1, -1 - keyAcc2 | -1 - key0);
                        byte dataByte3 = (byte) dataBytes[idx3];
                        int data3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int data2 = dataBytes[idx2] & 0xff;
                        int data2Shifted = data2 * (~data2 & 0x10000);
                        int dataAcc = BitMath.combine(~data3 & 0x622bed86 & data2Shifted, data2Shifted, data3, (0x622bed86 | data3) & data2Shifted);
                        int data1 = dataBytes[idx1] & 0xff;
                        int data1Shifted = data1 * (~data1 & 0x100);
                        int dataAcc2 = ~((dataAcc | (~data1Shifted | 0x853f6546)) - (0x853f6546 & data1Shifted | dataAcc));
                        int data0 = dataBytes[blockIndex] & 0xff;
                        int dataWord = MixMath.mix(dataAcc2, data0, 1, -1 - dataAcc2 | -1 - data0);
                        double keyWordAsDouble = keyWord;
                        // Comparisons with NaN are false both ways, so the ternary yields 1, its
                        // shift by 31 is 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a&b) is a XOR b; the result is stored back low byte first, at
                        // blockIndex through idx3.
                        int word = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        dataBytes[blockIndex] = (byte) word;
                        dataBytes[idx1] = (byte) (word >>> 8);
                        dataBytes[idx2] = (byte) (word >>> 16);
                        dataBytes[idx3] = (byte) (word >>> 24);
                        // With evenBit 0 this reduces to blockIndex + 4; e.g. 8 gives -11 - (-23)
                        // = 12.
                        blockIndex = -11 - (-15 - blockIndex | evenBit);
                        int length = dataBytes.length;
                        int aligned = BlockMath.align(dataBytes.length, 4, 0, 0);
                        long left = blockIndex;
                        long right = (length & ~aligned) * 2 - (length ^ aligned);
                        // more chooses between staying in the block loop and the exit state that
                        // setup also uses when data has no whole block.
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (more != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailCount;
                        // The key index reduces to length - tailCount. The NaN compare makes the
                        // ternary 1, so the <= -1 test never sets flag to 0 and the first state is
                        // the one taken; tailIndex then takes the count.
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x310b7971 & ~negTail & length) + ((negTail | 0x310b7971) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // The leftover count is length mod 4; e.g. 10 bytes leave 2. less is 1
                        // only for a count of 0, and only then does this case continue with the
                        // default state; any other count breaks to the reset.
                        tailCount = dataBytes.length % 4;
                        long left = tailCount;
                        long right = 1;
                        int less = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = -897645243;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            // Reached after any case that breaks, and it replaces whatever state that case set.
            state = -2079636786;
        }
    }

    /**
     * Kept here as well as being passed to BaseProbe, so applyUpdate reads counts and reports
     * through it directly.
     */
    public final ThreatSink sink;
    public static final String decodedText;
    public static final DummyHolder dummy;
    static {
        byte[] textBytes = {};
        transformBytes(textBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        decodedText = new String(textBytes, charset).intern();
        dummy = new DummyHolder(null);
    }
    /**
     * The second constructor takes Kotlin's DefaultConstructorMarker and ignores it; the static
     * block builds one with null.
     */
    public static final class DummyHolder {
        public DummyHolder() {}

        public DummyHolder(kotlin.jvm.internal.DefaultConstructorMarker marker) {}
    }
}
