/*
 * Tries to load a class and call one of its static methods by reflection, with the names rebuilt
 * at run time by this class's own decodeBytes. runCheck passes a ProviderAction built from this
 * and 16 to runTimed and hands the resulting CheckResult to BaseProbe.report; initialize starts
 * that path. buildResult sets the first flag of its CheckResult when the reflective call fails.
 * isTriggered and isBlocking always return false.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HookProbeCheck extends BaseProbe {

    // Decodes data in place using key.
    private static void decodeBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // seed and the other nameLengthDiff results feed the limits, indices and shifts below, so
        // those values depend on what that call returns for this class.
        int seed = ClassNames.nameLengthDiff(HookProbeCheck.class, -1);
        int limit = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        int state = -1740520186;
        int index = 0;
        short left = 0;
        short right = 0;
        short sum = 0;
        // keyWords holds four 16-bit key words, left and right are the halves of the current
        // four-byte block, sum is the round value, and round counts rounds done on that block.
        outer: while (true) {
            // Block setup jumps here with continue outer, so every block starts at round 0.
            int round = 0;
            while (true) {
                int next;
                int mask;
                switch (state) {
                    case -2143294076:
                        // Blocks are processed while index < limit, and limit is data.length -
                        // data.length % 4 from case 998066383.
                        state = index < limit ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // One round: right is updated from left, keyWords[2], keyWords[3] and
                            // sum, then left is reduced using right, keyWords[0] and keyWords[1],
                            // with shifts of 4 and 5; sum steps once per round, and case
                            // 2093236949 allows 32 rounds per block.
                            int mixed = (short) ((left << ShiftMath.shift(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ left + sum;
                            short word = keyWords[3];
                            int negShift = -(left >>> 5);
                            int combined = negShift | word;
                            int added = combined - negShift * 2 + (negShift ^ word ^ combined);
                            int delta = -SumMath.sum(added | ~mixed, 2, added - mixed, 2);
                            right = (short) TermMath.combine(right, 3, -(OffsetMath.offset(right, -4, 1, delta) | delta & 2), 1);
                            left -= (short) ((right << 4) + keyWords[0]) ^ (sum | right) - (~right & 0x20 & sum) + ((0x20 | right) & sum)
                                    ^ (right >>> 5) + keyWords[1];
                            sum = (short) MulSubMath.subtractProduct(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    case -1809249287:
                        {
                            Class<HookProbeCheck> type = HookProbeCheck.class;
                            byte current = data[index];
                            int low = 255 - (current | 0xff) + (ClassNames.nameLengthDiff(type, current) + 32);
                            left = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassNames.nameLengthDiff(HookProbeCheck.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                            int negIndex = -index;
                            int combined = negIndex | 2;
                            // The index expression reduces to index + 2, so right packs data[index
                            // + 2] low and data[index + 3] high; the expression above likewise
                            // reads data[index + 1]. sum restarts at -14624 for every block.
                            right = (short) (data[combined - negIndex * 2 + (negIndex ^ 2 ^ combined)] & 0xff | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            state = 2093236949;
                            continue outer;
                        }
                    case -1740520186:
                        // Key setup builds one key word per pass of case -1489518479 while index <
                        // 4, as tested in case 766056152.
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            int low = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int high = (key[index * 2 + ((ClassNames.nameLengthDiff(HookProbeCheck.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassNames.nameLengthDiff(HookProbeCheck.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            keyWords[index] = (short) ((high ^ low) + (low & high));
                            index++;
                            next = ((ClassNames.nameLengthDiff(HookProbeCheck.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            mask = -533943416;
                            break;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int combined = negLength | negIndex;
                            // The index reduces to data.length - index, so each of the data.length
                            // % 4 trailing bytes is XORed with key[index % 8]; index counts down
                            // from the tail size to 1, so only key[1] to key[3] are used.
                            data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            next = MaskMath.mask(0, -1, 268567684, (ClassNames.nameLengthDiff(HookProbeCheck.class, -1) | 0x6d1bd13) & 0x468d5000);
                            mask = 836032333;
                            break;
                        }
                    case 766056152:
                        if (index < 4) {
                            next = MulAddMath.multiplyAdd(1913346235, 2, -1913346236, 1);
                            mask = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassNames.nameLengthDiff(HookProbeCheck.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        limit = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // Writes the finished block back little-endian at index, then moves on by
                        // 4 to the next block.
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[LinearMath.linearCombine(-1, 2, 2, 2, index)] = (byte) ((BitMixMath.mix(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassNames.nameLengthDiff(HookProbeCheck.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        next = TermMath.combine(45165696, 3, -OffsetMath.offset(45165696, -4, 1, -1811807712), 1);
                        mask = -361272203;
                        break;
                }
                // Cases that break, instead of setting state directly, get their next state as
                // mask ^ next.
                state = mask ^ next;
            }
        }
    }

    public HookProbeCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        // Reads the hook count without using it; the answer is always false.
        this.sink.getCounts().getHookCount();
        return false;
    }

    public void runCheck() {
        super.report(runTimed(new callbacks.ProviderAction(this, 16)));
    }

    /**
     * Any Throwable, such as a missing class or method or an exception from the invoked method,
     * gives false; true needs both the call and addCheck to finish.
     */
    public final boolean runProbe() {
        try {
            byte[] classNameBytes = {};
            decodeBytes(classNameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            Class<?> type = Class.forName(new String(classNameBytes, charset).intern());
            byte[] methodNameBytes = {};
            decodeBytes(methodNameBytes, new byte[]{});
            // A null parameter-type array means no parameters, and a null receiver with null
            // arguments invokes a static method that takes none.
            type.getMethod(new String(methodNameBytes, charset).intern(), null).invoke(null, null);
            byte[] keyBytes = {};
            decodeBytes(keyBytes, new byte[]{});
            String key = new String(keyBytes, charset).intern();
            byte[] valueBytes = {};
            decodeBytes(valueBytes, new byte[]{});
            addCheck(key, new String(valueBytes, charset).intern());
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * The first argument is true exactly when runProbe failed; the other two are always true.
     */
    public final CheckResult buildResult() {
        boolean probed = runProbe();
        return new CheckResult(!probed, true, true);
    }

    @Override
    public void initialize(Context context) {
        runCheck();
    }
}
