/*
 * Detects whether the device's active network runs over a VPN and reports the outcome as a
 * CheckResult. initialize calls runCheck, which runs checkVpn through runTimedAction and hands the
 * result to sendEvent. checkVpn inverts isVpnConnected, so a VPN yields a failed result.
 * isVpnConnected gets the ConnectivityManager, inspects the active network's capabilities and,
 * when a VPN is found, records two strings through addCheck. Every string it uses first passes
 * through decrypt, which rewrites a byte buffer in place with a key and returns at once when the
 * key is empty.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.charset.StandardCharsets;

public final class VpnCheck extends VpnCheckBase {

    /**
     * Returns false, rather than throwing, when the manager, the active network or its
     * capabilities are missing, or when the capability lookup throws; only a VPN transport on the
     * active network gives true.
     */
    public final boolean isVpnConnected(Context context) {
        ConnectivityManager manager = null;
        byte[] serviceName = {};
        decrypt(serviceName, new byte[]{});
        Object service = context.getSystemService(new String(serviceName, StandardCharsets.UTF_8).intern());
        // The instanceof test leaves manager null both when getSystemService returns null and when
        // it returns some other type.
        if (service instanceof ConnectivityManager) {
            manager = (ConnectivityManager) service;
        }
        if (manager == null) {
            return false;
        }
        // Only the currently active network is inspected, so other connected networks, VPN or not,
        // are ignored.
        Network activeNetwork = manager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        try {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
            // Capabilities can be null if the network is no longer known to the manager, and that
            // case falls through to false.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                byte[] first = {};
                decrypt(first, new byte[]{});
                String detailName = new String(first, StandardCharsets.UTF_8).intern();
                byte[] second = {};
                decrypt(second, new byte[]{});
                // The two decoded strings go to addCheck only on the VPN path, before true is
                // returned.
                addCheck(detailName, new String(second, StandardCharsets.UTF_8).intern());
                return true;
            }
            return false;
        } catch (Exception exception) {
            byte[] first = {};
            decrypt(first, new byte[]{});
            new String(first, StandardCharsets.UTF_8).intern();
            byte[] second = {};
            decrypt(second, new byte[]{});
            new String(second, StandardCharsets.UTF_8).intern();
            exception.toString();
            return false;
        }
    }

    /**
     * Checked and enabled are always true here, so hasIssue and isDetected are true exactly when a
     * VPN is connected.
     */
    public static final CheckResult checkVpn(VpnCheck vpnCheck, Context context) {
        return new CheckResult(!vpnCheck.isVpnConnected(context), true, true);
    }

    /**
     * Decodes an obfuscated string buffer in place using the given key.
     */
    private static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // classValue feeds several of the index, mask and shift computations below, so their
        // results depend on what ClassConstant returns for this class.
        int classValue = ClassConstant.compute(VpnCheck.class, -1);
        int limit = (classValue | 0x954fecc5) - ((0x14decc5 | classValue) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        // Each switch case does one step and picks the next state; the sequence loads the key,
        // processes whole 4-byte blocks, handles the leftover tail bytes and then returns.
        int state = -1740520186;
        int index = 0;
        short left = 0;
        short right = 0;
        short sum = 0;
        outer:
        while (true) {
            // round is reset to zero each time control re-enters the outer loop, which the
            // block-load case does with continue outer, so every block starts its own round count.
            int round = 0;
            while (true) {
                int stateHigh;
                int stateLow;
                switch (state) {
                    // limit is the data length rounded down to a multiple of 4, so only whole
                    // blocks are processed here; for example, length 10 gives limit 8 and leaves 2
                    // tail bytes.
                    case -2143294076:
                        state = index < limit ? -1809249287 : 974072829;
                        continue;
                    // One round updates right from left, keyWords[2], keyWords[3] and sum, then
                    // updates left from the new right, keyWords[0], keyWords[1] and sum, and
                    // finally steps sum for the next round.
                    case -2038999444: {
                        int mixed = (short) ((left << ShiftAmount.compute(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ left + sum;
                        short thirdKey = keyWords[3];
                        int shifted = -(left >>> 5);
                        int combined = shifted | thirdKey;
                        int term = combined - shifted * 2 + (shifted ^ thirdKey ^ combined);
                        int roundTerm = -RoundTerm.compute(term | ~mixed, 2, term - mixed, 2);
                        right = (short) WordUpdate.compute(right, 3, -(InnerTerm.compute(right, -4, 1, roundTerm) | roundTerm & 2), 1);
                        left -= (short) ((right << 4) + keyWords[0]) ^ (sum | right) - (~right & 0x20 & sum) + ((0x20 | right) & sum)
                                ^ (right >>> 5) + keyWords[1];
                        sum = (short) SumStep.compute(5638, 2, 29227, sum);
                        round++;
                        state = 2093236949;
                        continue;
                    }
                    // Loads one block as two 16-bit words: right takes data[index+2] as its low
                    // byte and data[index+3] as its high byte, and left takes data[index+1] as its
                    // high byte. sum restarts at the same value for every block.
                    case -1809249287: {
                        Class<VpnCheck> owner = VpnCheck.class;
                        byte firstByte = data[index];
                        int lowByte = 255 - (firstByte | 0xff) + (ClassConstant.compute(owner, firstByte) + 32);
                        left = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                & (ClassConstant.compute(VpnCheck.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | lowByte);
                        int negIndex = -index;
                        int combined = negIndex | 2;
                        right = (short) (data[combined - negIndex * 2 + (negIndex ^ 2 ^ combined)] & 0xff | (data[index + 3] & 0xff) << 8);
                        sum = -14624;
                        state = 2093236949;
                        continue outer;
                    }
                    // Allocates the four key words and resets index to count through them.
                    case -1740520186:
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    // Key word i takes key[2*i] as its low byte, so key must hold at least that
                    // many bytes or the read throws; (high ^ low) + (low & high) equals high |
                    // low, which joins the two bytes into one word.
                    case -1489518479: {
                        int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                        int highByte = (key[index * 2 + ((ClassConstant.compute(VpnCheck.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                & 0xff) << ((ClassConstant.compute(VpnCheck.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                        keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        index++;
                        stateHigh = ((ClassConstant.compute(VpnCheck.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                        stateLow = -533943416;
                        break;
                    }
                    // Tail step for the bytes after the last whole block. The index expression
                    // reduces to data.length - index, so each leftover byte is XORed with
                    // key[index % 8]; for length 10, index 2 XORs data[8] with key[2] and then
                    // index 1 XORs data[9] with key[1].
                    case -473033593: {
                        int length = data.length;
                        int negIndex = -index;
                        int negLength = -length;
                        int combined = negLength | negIndex;
                        data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (data[data.length - index] ^ key[index % 8]);
                        index--;
                        stateHigh = StateStep.compute(0, -1, 268567684, (ClassConstant.compute(VpnCheck.class, -1) | 0x6d1bd13) & 0x468d5000);
                        stateLow = 836032333;
                        break;
                    }
                    // Repeats key loading until four words exist, then moves on to block setup.
                    case 766056152:
                        if (index < 4) {
                            stateHigh = LoopState.compute(1913346235, 2, -1913346236, 1);
                            stateLow = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    // Starts the tail with index set to the number of bytes left after the whole
                    // blocks.
                    case 974072829:
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassConstant.compute(VpnCheck.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        limit = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    // With no leftover bytes, such as a length that is a multiple of 4, this goes
                    // straight to return.
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    // Writes the processed words back in the same byte layout they were read from,
                    // then advances to the next block.
                    case 1771480224:
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[IndexOffset.compute(-1, 2, 2, 2, index)] = (byte) ((ByteMask.compute(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassConstant.compute(VpnCheck.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    // Each block gets exactly 32 rounds before it is written back.
                    case 2093236949:
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        stateHigh = WordUpdate.compute(45165696, 3, -InnerTerm.compute(45165696, -4, 1, -1811807712), 1);
                        stateLow = -361272203;
                        break;
                }
                // Cases that break instead of continuing compute the next state as the XOR of
                // these two halves.
                state = stateLow ^ stateHigh;
            }
        }
    }

    /**
     * Runs checkVpn through runTimedAction and passes the resulting CheckResult to sendEvent, so
     * each call performs and reports one fresh check.
     */
    public final void runCheck(Context context) {
        CheckResult checkTask = runTimedAction(() -> checkVpn(this, context));
        sendEvent(checkTask);
    }

    /**
     * Initialization performs the check at once by delegating to runCheck.
     */
    @Override
    public void initialize(Context context) {
        runCheck(context);
    }

    public VpnCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
    }

}
