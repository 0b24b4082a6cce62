/*
 * Gives probes a base that keeps the ThreatSink it reports to, answers false for blocking and
 * triggered, and turns a CheckResult into reports. Every message or label here is built the same
 * way: a byte array is decoded in place by decodeBytes with a key array, then read as UTF-8 and
 * interned. report records every result, flushes evidence only when the result has an issue, and
 * sends the sink's socket count as a code only when the result is detected. The constructor and
 * report reject null arguments through Kotlin's Intrinsics checks.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ProbeResultBase extends BaseProbe {
    /**
     * Decoded once when the class loads, in the same way as the per-call labels further down.
     */
    public static final String VALUE;
    public static final Companion Companion;
    public final ThreatSink sink;

    static {
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        VALUE = new String(encoded, charset).intern();
        // The single Companion instance, built through the marker constructor with a null marker.
        Companion = new Companion(null);
    }

    /**
     * Both arguments go to BaseProbe first and are null-checked only afterwards, so a null reaches
     * the superclass constructor before it is rejected here.
     */
    public ProbeResultBase(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(reporter, new String(encoded, charset).intern());
        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(encoded2, charset).intern());
        // Kept for report, which reads the sink's counts and reports codes through it.
        this.sink = sink;
    }

    /**
     * Default answer for probes that do not block; subclasses can override it because the method
     * is not final.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }

    /**
     * Default answer for probes that do not trigger on their own; subclasses can override it
     * because the method is not final.
     */
    @Override
    public boolean isTriggered() {
        return false;
    }

    // Decodes the data array in place with the given key, driven by a scrambled state machine.
    public static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuf = null;
        int tailIndex = 0;
        int offset = 0;
        int tail = 0;
        // Through the dispatch formula below, this starting state selects case 835516413, the
        // setup step.
        int state = -894652659;
        byte[] dataBuf = null;
        while (true) {
            // By the identity (x&m)(x|m) + (x&~m)(~x&m) = x*m, mixedHigh is state * 0x1000000,
            // which is state << 24. Combined with state >>> 8 through a + b - (a & b), which is a
            // | b, the result is Integer.rotateRight(state, 8).
            int mixedHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = shifted + mixedHigh - (shifted & mixedHigh);
            // (c ^ K) + 2(c & K) equals c + K, and the switch expression reduces to scrambled ^
            // 0x557ee643. The case label is therefore (rotateRight(state, 8) + 0x56e7650f) ^
            // 0x557ee643. For example, -894652659 rotates to 0x0DCAACAF, adds to 0x64B211BE and
            // XORs to 835516413.
            int scrambled = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            int nextState = 145880015;
            // These values are reset on every pass, so a case that continues without setting state
            // goes to 1298988808, which selects the tail setup case 172635213.
            state = 1298988808;
            int flag = 1;
            switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int invNegTail = ~negTail;
                        int pos = (length | negTail) - (0x23ed3929 & invNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte current = keyBuf[pos];
                        int length2 = dataBuf.length;
                        byte other = keyBuf[(invNegTail ^ length2) + (negTail | length2) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBuf[pos] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // offset is always a multiple of 4 here, so these masks give idx3 = offset
                        // + 3 and idx2 = offset + 2. Key and data are read at the same positions,
                        // so the key must be as long as the data words it covers.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyB3 = (byte) keyBuf[idx3];
                        // By the product identity, keyHigh is keyB3 << 24, and keyMid is keyB2 <<
                        // 16 because keyB2 is at most 255. These are joined with the two lower key
                        // bytes into keyWord, and dataWord is built the same way from the data
                        // bytes.
                        int keyHigh = (keyB3 & 0x1000000) * (keyB3 | 0x1000000) + (keyB3 & 0xfeffffff) * (~keyB3 & 0x1000000);
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyB2 = keyBuf[idx2] & 0xff;
                        int keyMid = keyB2 * (~keyB2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0x45bca602)) - (0x45bca602 & keyMid | keyHigh));
                        int idx1 = OffsetMath.next(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyB1 = keyBuf[idx1] & 0xff;
                        int keyPartial = (~keyUpper & keyB1 * (~keyB1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBuf[offset] & 0xff) | keyPartial);
                        byte dataB3 = (byte) dataBuf[idx3];
                        int dataHigh = (dataB3 & 0x1000000) * (dataB3 | 0x1000000) + (dataB3 & 0xfeffffff) * (~dataB3 & 0x1000000);
                        int dataB2 = dataBuf[idx2] & 0xff;
                        int dataMid = dataB2 * (~dataB2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (0xe56f6087 & dataMid | dataHigh));
                        int dataB1 = dataBuf[idx1] & 0xff;
                        int dataPartial = dataB1 * (~dataB1 & 0x100);
                        int dataB0 = dataBuf[offset] & 0xff;
                        int dataWord = (dataPartial + dataUpper - (dataPartial & dataUpper) & ~dataB0) + dataB0;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1. Since 1 >>>
                        // 31 is 0, the key word is shifted by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) is a ^ b, so xored is the key word XOR the data word
                        // before the final constant step.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The word is stored back little-endian, with its lowest byte at offset.
                        dataBuf[offset] = (byte) word;
                        dataBuf[idx1] = (byte) (word >>> 8);
                        dataBuf[idx2] = (byte) (word >>> 16);
                        dataBuf[idx3] = (byte) (word >>> 24);
                        // (o ^ 4) + 2(o & 4) is o + 4, which advances one word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        // limit is length minus length % 4, the end of the whole words. For
                        // example, 6 bytes give a limit of 4: one word is processed and two tail
                        // bytes remain.
                        int negRemainder = 0 - dataBuf.length % 4;
                        long current = offset;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // While whole words remain, state -826922365 re-enters this case.
                        // Otherwise nextState 145880015 selects the tail-length step 1888416065.
                        if (less != 0) {
                            nextState = 196573321;
                        }
                        if (less != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = nextState;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tail;
                        // Reads the key byte at length - tail. Because comparisons with NaN are
                        // false, flag is never cleared here, so control always moves to state
                        // -34715366, the tail XOR case 614184219.
                        double keyValue = (byte) keyBuf[(length ^ negTail) + (length & negTail) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int blended = BlendMath.blend(negTail, -4, 1, length);
                        int length2 = dataBuf.length;
                        // Both index forms reduce to length - tailIndex, so the data byte and the
                        // key byte share a position. keyByte + dataByte - 2(keyByte & dataByte) is
                        // their XOR.
                        byte dataByte = dataBuf[(length2 ^ negTail) + (length2 & negTail) * 2];
                        int length3 = dataBuf.length;
                        int posTail = 0 - negTail;
                        byte keyByte = keyBuf[(~posTail & length3) * 2 - (length3 ^ posTail)];
                        dataBuf[SelectMath.select(0, length & 2 | blended, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (0xebda5001 | t) + (0x1425affe | t) equals t - 1 because the two
                        // constants are bitwise complements. With a tail of 2, position length-2
                        // is processed and tail becomes 1. The loop then returns through 172635213
                        // for position length-1, and the break ends the method once tailIndex is
                        // 1.
                        tail = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long limit = 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        }
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // (a ^ b) - 2(~a & b) reduces to a - b, so this tests length - length % 4
                        // <= 0, meaning there is no whole word. In that case control goes straight
                        // to the tail-length step. An empty array then finds a tail of 0 and
                        // returns unchanged.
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
                        keyBuf = key;
                        dataBuf = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // With no tail bytes, the break leads to state -518432968, which selects
                        // the return case. Otherwise the reset state 1298988808 goes on to the
                        // tail setup.
                        tail = dataBuf.length % 4;
                        long current = tail;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        }
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // A break in any case lands here, and this state selects case -625567707, which
            // returns.
            state = -518432968;
        }
    }

    /**
     * Reports the result of the check.
     *
     * @param result - {@link CheckResult} result of the testing
     */
    public final void report(CheckResult result) {
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Null-checked before anything reads from the sink.
        Intrinsics.checkNotNull(result, new String(encoded, charset).intern());
        this.sink.getCounts().getSocketCount();
        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        // Every result is recorded, whatever its outcome.
        recordTimedResult(new String(encoded2, charset).intern(), result);
        // Only a result with an issue flushes evidence, keyed by a decoded label and the sink's
        // current socket count.
        if (result.hasIssue()) {
            byte[] encoded3 = {};
            decodeBytes(encoded3, new byte[]{});
            flushEvidenceIfChanged(new String(encoded3, charset).intern(), this.sink.getCounts().getSocketCount());
        }
        // hasIssue and isDetected are tested independently, so a single result can both flush
        // evidence and report a code.
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer value = sink.getCounts().getSocketCount();
            byte[] encoded3 = {};
            decodeBytes(encoded3, new byte[]{});
            sink.reportCode(value, new String(encoded3, charset).intern());
        }
    }

    /**
     * Holds no state. The marker constructor ignores its argument, and the static initializer
     * builds the single instance through it with null.
     */
    public static final class Companion {
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {}
    }
}
