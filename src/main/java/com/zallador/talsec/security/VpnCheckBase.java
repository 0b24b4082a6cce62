/*
 * Reports a check result: sendEvent records each result under a name, flushes evidence when the
 * result has an issue, and sends code 1 to the sink when it is detected. Names and null-check
 * messages come from byte arrays rewritten by decryptBytes and then interned. decryptBytes returns
 * at once without a key; otherwise it packs the key into four shorts, runs 32 mixing rounds on
 * each four-byte block, then XORs the leftover tail bytes with key bytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base reporter that records a check result and forwards it to the sink.
 */
public abstract class VpnCheckBase extends AbstractEventReporter {
    /**
     * Built once when the class loads and shared by all instances.
     */
    public static final String EMPTY9;
    public static final Placeholder PLACEHOLDER;

    static {
        byte[] nameBytes = {};
        decryptBytes(nameBytes, new byte[]{});
        EMPTY9 = (new String(nameBytes, StandardCharsets.UTF_8)).intern();
        PLACEHOLDER = new Placeholder((DefaultConstructorMarker)null);
    }

    public final ThreatSink sink;

    public VpnCheckBase(final ThreatReporter reporter, final ThreatSink sink) {
        super(reporter);
        byte[] reporterBytes = {};
        decryptBytes(reporterBytes, new byte[]{});
        // These checks run after super(reporter), so the superclass constructor receives the
        // reporter before it is checked here.
        Intrinsics.checkNotNullParameter(reporter, (new String(reporterBytes, StandardCharsets.UTF_8)).intern());
        byte[] transportBytes = {};
        decryptBytes(transportBytes, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, (new String(transportBytes, StandardCharsets.UTF_8)).intern());
        this.sink = sink;
    }

    @Override
    public boolean isTriggered() {
        // Always false here.
        return false;
    }

    @Override
    public boolean isBlocking() {
        // Always false here.
        return false;
    }

    public final void sendEvent(final CheckResult checkResult) {
        byte[] messageBytes = {};
        decryptBytes(messageBytes, new byte[]{});
        Intrinsics.checkNotNullParameter(checkResult, (new String(messageBytes, StandardCharsets.UTF_8)).intern());
        // The result of getCounts is discarded; calling getClass on it throws NullPointerException
        // if it is null, which stops the method before anything is recorded.
        this.sink.getCounts().getClass();
        byte[] nameBytes = {};
        decryptBytes(nameBytes, new byte[]{});
        String name = (new String(nameBytes, StandardCharsets.UTF_8)).intern();
        // Every result is recorded first, whatever its issue or detection flags.
        this.recordTimedResult(name, checkResult);
        if (checkResult.hasIssue()) {
            byte[] issueBytes = {};
            decryptBytes(issueBytes, new byte[]{});
            name = (new String(issueBytes, StandardCharsets.UTF_8)).intern();
            this.sink.getCounts().getClass();
            this.flushEvidenceIfChanged(name, 1);
        }

        // Checked independently of hasIssue, so a single result can trigger both the flush and the
        // report.
        if (checkResult.isDetected()) {
            this.sink.getCounts().getClass();
            byte[] codeBytes = {};
            decryptBytes(codeBytes, new byte[]{});
            this.sink.reportCode(1, (new String(codeBytes, StandardCharsets.UTF_8)).intern());
        }

    }

    // Decodes an obfuscated string's bytes in place with the given key.
    private static void decryptBytes(byte[] bytes, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        int seed = ClassSeed.of(VpnCheckBase.class, -1);
        int n = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] k = null;
        int state = -1740520186;
        int i = 0;
        short v0 = 0;
        short v1 = 0;
        short v2 = 0;
        int y = 0;

        while (true) {
            int hidden;
            int mask;
            switch(state) {
                case -2143294076:
                    // Loops over whole four-byte blocks until i reaches n.
                    state = i < n ? -1809249287 : 974072829;
                    continue;
                case -2038999444:
                    {
                        // The round updates v1 from v0, v2 and key shorts 2 and 3, then v0 from
                        // v1, v2 and key shorts 0 and 1.
                        int left = (short) ((v0 << OpaqueShift.eval(-1985986387, 2, -1985986391, -1985986387)) + k[2]) ^ v0 + v2;
                        short k3 = k[3];
                        int shifted = -(v0 >>> 5);
                        int combined = shifted | k3;
                        int right = combined - shifted * 2 + (shifted ^ k3 ^ combined);
                        int mixed = -OpaqueDifference.eval(right | ~left, 2, right - left, 2);
                        v1 = (short) OpaqueSum.eval(v1, 3, -(OpaqueMask.eval(v1, -4, 1, mixed) | mixed & 2), 1);
                        v0 -= (short) ((v1 << 4) + k[0]) ^ (v2 | v1) - (0x1f & ~v1 & v2) + ((0x1f | v1) & v2)
                                ^ (v1 >>> 5) + k[1];
                        // v2 changes every round, so no two of the 32 rounds use the same v2.
                        v2 = (short) OpaqueDelta.eval(5638, 2, 29227, v2);
                        y++;
                        break;
                    }
                case -1809249287:
                    {
                        Class<VpnCheckBase> owner = VpnCheckBase.class;
                        byte low = bytes[i];
                        v0 = (short) (255 - (low | 0xff) + (ClassSeed.of(owner, low) + 31) | (bytes[(1 & i) * 2 + (1 ^ i)]
                                & (ClassSeed.of(VpnCheckBase.class, -27) - 1954201173 ^ 0x8b85418e)) << 8);
                        int negI = -i;
                        int orTwo = negI | 2;
                        // The index simplifies to i + 2, so v1 packs bytes i+2 and i+3
                        // little-endian.
                        v1 = (short) (bytes[orTwo - negI * 2 + (negI ^ 2 ^ orTwo)] & 0xff | (bytes[i + 3] & 0xff) << 8);
                        // v2 and the round counter y restart for each block.
                        v2 = -14624;
                        y = 0;
                        break;
                    }
                case -1740520186:
                    k = new short[4];
                    state = 766056152;
                    i = 0;
                    continue;
                case -1489518479:
                    {
                        // The index equals 2*i by the identity (a&~b)(~a&b)+(a&b)(a|b) = a*b.
                        int lowByte = key[(~i & 2) * (~2 & i) + (2 & i) * (2 | i)] & 0xff;
                        int highByte = (key[i * 2 + ((ClassSeed.of(VpnCheckBase.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)] & 0xff)
                                << ((ClassSeed.of(VpnCheckBase.class, -1) | 0xfdfffffe) - 1040108733 ^ 0xc2013349);
                        // (a^b)+(a&b) equals a|b, so the two shifted bytes are merged into one
                        // short.
                        k[i] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        i++;
                        hidden = ((ClassSeed.of(VpnCheckBase.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                        mask = -533943416;
                        state = mask ^ hidden;
                        continue;
                    }
                case -473033593:
                    {
                        int length = bytes.length;
                        int negI = -i;
                        int negLength = -length;
                        int combined = negLength | negI;
                        // The index reduces to length - i, and the byte there is XORed with key[i
                        // % 8]. For length 10, i starts at 2: index 8 uses key[2], then index 9
                        // uses key[1].
                        bytes[combined - negLength * 2 + (negLength ^ negI ^ combined)] = (byte) (bytes[bytes.length - i] ^ key[i % 8]);
                        i--;
                        hidden = OpaqueCombine.eval(2, -3, 268567684, (ClassSeed.of(VpnCheckBase.class, -1) | 0x6d1bd13) & 0x468d5000);
                        mask = 836032333;
                        state = mask ^ hidden;
                        continue;
                    }
                case 766056152:
                    if (i < 4) {
                        hidden = OpaqueConstant.eval(1913346235, 2, -1913346236, 1);
                        mask = -717449014;
                        state = mask ^ hidden;
                        continue;
                    }
                    state = 998066383;
                    continue;
                case 974072829:
                    i = bytes.length % 4;
                    state = 1734050766;
                    continue;
                case 998066383:
                    i = ((ClassSeed.of(VpnCheckBase.class, -1) | 0x12b95885) & 0x16208a48) - 1996488424 ^ 0x9f208b58;
                    // Rounds the length down to a multiple of 4; a length of 10 gives 8, leaving
                    // two tail bytes.
                    n = bytes.length - bytes.length % 4;
                    state = -2143294076;
                    continue;
                case 1314339506:
                    return;
                case 1734050766:
                    state = i > 0 ? -473033593 : 1314339506;
                    continue;
                case 1771480224:
                    // Writes v0 back to bytes i and i+1, low byte first, mirroring how the block
                    // was loaded.
                    bytes[i] = (byte) (v0 & 0xff);
                    bytes[i + 1] = (byte) (v0 >> 8 & 0xff);
                    bytes[OpaqueIndex.eval(-1, 2, 2, 2, i)] = (byte) ((OpaqueByteMask.eval(678986003, -276825610, 2, -955811613) ^ 0x38f887e2)
                            & v1);
                    bytes[i + 3] = (byte) (v1 >> (ClassSeed.of(VpnCheckBase.class, -4) + 2092810517 ^ 0x7cbdc0fa) & 0xff);
                    // Moves to the next block and goes back to the loop test.
                    i += 4;
                    state = -2143294076;
                    continue;
                case 2093236949:
                    // Each block gets exactly 32 rounds before it is written back.
                    state = y < 32 ? -2038999444 : 1771480224;
                    continue;
                default:
                    hidden = OpaqueSum.eval(45165696, 3, -OpaqueMask.eval(45165696, -4, 1, -1811807712), 1);
                    mask = -361272203;
                    state = mask ^ hidden;
                    continue;
            }
            state = 2093236949;
        }
    }

    public static final class Placeholder {
        public Placeholder() {
        }

        /**
         * The marker argument is ignored; this simply delegates to the no-argument constructor.
         */
        public Placeholder(final DefaultConstructorMarker marker) {
            this();
        }
    }
}
