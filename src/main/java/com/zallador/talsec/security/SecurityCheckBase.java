/*
 * Base detection module holding a BitField of flags and a ThreatSink. setEnabled writes the
 * check-enabled bit and, when disabling, reports code 1 with a decoded label. Every null-check
 * message and label is built at run time by the public static transformBytes, which rewrites data
 * in place against key: first in four-byte words stored low byte first, then over the one to three
 * bytes left at the end. The bytes are then read as UTF-8 and interned. The triggered and blocking
 * answers are fixed at false.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class SecurityCheckBase implements DetectionModule {

    /**
     * A null flags or sink fails Kotlin's checkNotNull with a decoded message before either field
     * is set.
     */
    public SecurityCheckBase(BitField flags, ThreatSink sink) {
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(flags, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(secondBytes, charset).intern());

        this.flags = flags;
        this.sink = sink;
    }

    /**
     * The enabled bit is written first, so a report on disabling comes after the flag update;
     * enabling sends nothing to the sink.
     */
    public final void setEnabled(boolean isEnabled) {
        sink.getCounts();
        flags.updateFlag(FlagTable.BitPosition.CHECK_ENABLED, isEnabled);
        if (!isEnabled) {
            sink.getCounts();
            byte[] codeBytes = {};
            transformBytes(codeBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            sink.reportCode(1, new String(codeBytes, charset).intern());
        }
    }

    /**
     * Fixed at false, whatever the flags hold.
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
    public static void transformBytes(byte[] data, byte[] key) {
        // Same shape as a state machine: each pass turns state into a case label, one case runs
        // and sets the next state, and label -1135475043 returns. Key is indexed at the same
        // positions as data, so it must be at least as long as data.
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int blockIndex = 0;
        int tailCount = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // high is state << 24 (the product form holds whether or not bit 24 is set) and
            // shifted is state >>> 8, so together they carry a byte rotation of state into the
            // label mixing.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = BitMath.combine(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            int folded = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            // Default next state for a pass; continuing cases overwrite it, and breaks fall
            // through to the reset after the switch.
            state = -365117735;
            int flag = 1;
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Key step: pos reduces to length - tailIndex, since (a^b) + 2*(a&b)
                        // equals a + b. The stored value 2*(p|c) - (p^c) equals p + c mod 256;
                        // e.g. 5 and 3 give 14 - 6 = 8. The key array is therefore written, and
                        // callers pass a fresh one each time.
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        int pos = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[pos];
                        int secondLength = dataBytes.length;
                        int back = 0 - negTail;
                        int merged = back | secondLength;
                        byte prev = keyBytes[IndexMath.offset(back, 2, merged, secondLength ^ back ^ merged)];
                        keyBytes[pos] = (byte) ((byte) ((byte) 2 * (byte) (prev | current)) - (byte) (prev ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // The remainder is length mod 4; e.g. 10 bytes leave 2. Only a remainder
                        // of 0 continues with this case's own state; any other remainder breaks to
                        // the reset after the switch.
                        tailCount = dataBytes.length % 4;
                        long left = tailCount;
                        long right = 1;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // For a blockIndex that is a multiple of 4 the mask terms cancel and idx3
                        // is blockIndex + 3. idx2 and idx1 below reduce to + 2 and + 1, because
                        // blockIndex | 0xfffffffd is -3 and blockIndex | 0xfffffffe is -2.
                        int idx3 = BitMath.combine(0xb82b9fa4 & blockIndex, blockIndex, 3, 0xb82b9fa7 & blockIndex);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        // Equals the signed key byte shifted left 24. Below, x*(~x & 0x10000) is
                        // x<<16 because a byte value never has bit 16 set; e.g. 0x22 gives
                        // 0x220000.
                        int key3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int before = blockIndex - 1;
                        int idx2 = before - (blockIndex | 0xfffffffd);
                        int key2 = keyBytes[idx2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x10000);
                        int keyAcc = MixMath.mix(key2Shifted, key3, 1, -1 - key2Shifted | -1 - key3);
                        int idx1 = before - (blockIndex | 0xfffffffe);
                        int key1 = keyBytes[idx1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x100);
                        int keyAcc2 = key1Shifted - 1 - (~keyAcc | key1Shifted);
                        int key0 = keyBytes[blockIndex] & 0xff;
                        int keyWord = MixMath.mix(keyAcc2, key0, 1, -1 - keyAcc2 | -1 - key0);
                        byte dataByte3 = (byte) dataBytes[idx3];
                        int data3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int data2 = dataBytes[idx2] & 0xff;
                        int dataAcc = (data2 * (~data2 & 0x10000) & ~data3) + data3;
                        int data1 = dataBytes[idx1] & 0xff;
                        int data1Shifted = data1 * (~data1 & 0x100);
                        int dataAcc2 = ~((~data1Shifted | 0x3652d953 | dataAcc) - (0x3652d953 & data1Shifted | dataAcc));
                        int data0 = dataBytes[blockIndex] & 0xff;
                        int dataWord = ~((~dataAcc2 | 0x557285b4 | data0) - (0x557285b4 & dataAcc2 | data0));
                        double keyWordAsDouble = keyWord;
                        // NaN compares are false both ways, so the shift amount is 0 and
                        // keyShifted equals keyWord; keyMixed then applies constant arithmetic to
                        // it.
                        int keyShifted = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int keyMixed = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - 2*(a&b) is a XOR b; the word goes back low byte first across the
                        // four positions.
                        int word = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        dataBytes[blockIndex] = (byte) word;
                        dataBytes[idx1] = (byte) (word >>> 8);
                        dataBytes[idx2] = (byte) (word >>> 16);
                        dataBytes[idx3] = (byte) (word >>> 24);
                        // (a^b) + 2*(a&b) is a + b, so blockIndex advances by 4; e.g. 4 becomes 0
                        // + 8 = 8.
                        blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long left = blockIndex;
                        long right = LimitMath.limit(0, length & 2 | StrideMath.stride(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        // more keeps the block loop going; otherwise state moves to the exit that
                        // setup also uses when data has no whole block.
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // a ^ ~b plus 2*(a|b) plus 1 reduces to a + b, so this is the length
                        // rounded down to a multiple of 4; e.g. 10 gives 8. Fewer than four bytes
                        // give 0, which sets flag to 0 and selects the block-loop exit state.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // The arrays are bound only here, so every other case depends on this step
                        // running first.
                        keyBytes = key;
                        dataBytes = input;
                        blockIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // Tail step: both reads and the write use index length - tailIndex. (k -
                        // c) + 2*(~k & c) equals k XOR c; e.g. k=0x0F and c=0x3C give -45 + 96 =
                        // 0x33.
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        int back = 0 - negTail;
                        int secondLength = dataBytes.length;
                        byte current = dataBytes[(secondLength | negTail) * 2 - (secondLength ^ negTail)];
                        int thirdLength = dataBytes.length;
                        byte keyByte = keyBytes[(negTail ^ thirdLength) + (thirdLength & negTail) * 2];
                        dataBytes[(length ^ back) - (~length & back) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        tailCount = StepMath.next(tailIndex, 3, ~tailIndex * 2, 1);
                        // Continues with the tail state while tailIndex < 2; otherwise it breaks
                        // to the reset.
                        long left = tailIndex;
                        long right = 2;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailCount;
                        // The key index is length - tailCount. The NaN compare yields 1, so flag
                        // stays 1 and the state set under flag != 0 is the one taken.
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                default:
                    break;
            }
            // Reached after any break, and it replaces the state that case set.
            state = -365117735;
        }
    }

    /**
     * flags takes the enabled bit in setEnabled; sink receives the report sent on disabling.
     */
    public final BitField flags;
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
    public static final class DummyHolder {
        public DummyHolder() {}

        public DummyHolder(DefaultConstructorMarker marker) {}
    }
}
