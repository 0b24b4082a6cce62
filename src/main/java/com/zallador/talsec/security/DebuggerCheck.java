/*
 * Detects debugging of the running app: evaluate combines the debuggable-flag, debugger-connected
 * and waiting-for-debugger checks into one result, and a traced-status file check into another.
 * Each check that fires records a finding through addCheck or addResult from the base class. Every
 * string the class uses, from null-check parameter names to the file path and finding texts, is
 * made at run time by passing a byte array to decrypt and building a UTF-8 string from it.
 * initialize hands off to runChecks, which runs a CheckTask through runTimed and passes the
 * outcome to report.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;
import tasks.CheckTask;

public final class DebuggerCheck extends DebuggerCheckBase {
    public static final Marker MARKER = new Marker(null);
    public static final String EMPTY4;

    static {
        // The static initialiser runs decrypt on the array in place, then interns the resulting
        // UTF-8 string into EMPTY4.
        byte[] bytes = new byte[]{};
        decrypt(bytes, new byte[]{});
        EMPTY4 = (new String(bytes, StandardCharsets.UTF_8)).intern();
    }

    /**
     * The collaborators reach the base class first, so a null argument is rejected only after
     * super has already run.
     */
    public DebuggerCheck(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter, flags, sink);
        byte[] sinkName = {};
        decrypt(sinkName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(sink, new String(sinkName, charset).intern());
        byte[] flagsName = {};
        decrypt(flagsName, new byte[]{});
        Intrinsics.checkNotNullParameter(flags, new String(flagsName, charset).intern());
        byte[] reporterName = {};
        decrypt(reporterName, new byte[]{});
        Intrinsics.checkNotNullParameter(reporter, new String(reporterName, charset).intern());
    }

    /**
     * The detector is passed explicitly. The first CheckResult flag is the negation of the three
     * debug checks ORed together, the second is the negation of isTraced, and the third is fixed
     * true.
     */
    public static final CheckResult evaluate(DebuggerCheck detector, Context context) {
        byte[] detectorName = {};
        decrypt(detectorName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(detector, new String(detectorName, charset).intern());
        byte[] contextName = {};
        decrypt(contextName, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(contextName, charset).intern());
        // Every check runs; results are combined without short-circuiting.
        boolean debuggerConnected = detector.isDebuggerConnected();
        // Evaluation is left to right, so findings are added in this order: connected, debuggable,
        // waiting, then traced on the next line.
        boolean debugged = detector.isDebuggable(context) | debuggerConnected | detector.isWaitingForDebugger();
        boolean traced = detector.isTraced();
        // For example, a connected debugger with no tracing yields CheckResult(false, true, true).
        return new CheckResult(!debugged, !traced, true);
    }

    // Decodes the data in place with the given key: 4-byte blocks go through 32 rounds,
    // the remaining tail bytes are XORed with the key.
    public static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        int salt = ClassSalt.of(DebuggerCheck.class, -1);
        // This starting value is replaced in state 998066383 before the block loop first reads
        // limit.
        int limit = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        // The loop is a state machine. It starts with key setup (states -1740520186 and 766056152
        // fill keyWords), then runs the block loop, then the tail loop, and ends in state
        // 1314339506, which returns.
        int state = -1740520186;
        int index = 0;
        short v0 = 0;
        short v1 = 0;
        short sum = 0;
        // Continuing nextBlock re-enters here and resets round to 0, so each 4-byte block starts
        // its own round count.
        nextBlock: while (true) {
            int round = 0;
            while (true) {
                int stateKey;
                int stateMask;
                switch (state) {
                    // This is the head of the block loop: while index is below the block-aligned
                    // limit, the next block is loaded, otherwise control goes to the tail length.
                    case -2143294076:
                        state = index < limit ? -1809249287 : 974072829;
                        continue;
                    // One round on the 16-bit halves: v1 is changed using v0, keyWords[2],
                    // keyWords[3] and sum; v0 is then reduced using the new v1, keyWords[0] and
                    // keyWords[1]; sum is replaced by a DeltaMixer result. Every value is
                    // truncated to short.
                    case -2038999444:
                        {
                            int mixLeft = (short) ((v0 << ShiftMixer.mix(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ v0 + sum;
                            short word3 = keyWords[3];
                            int negShifted = -(v0 >>> 5);
                            int combined = negShifted | word3;
                            int mixRight = combined - negShifted * 2 + (negShifted ^ word3 ^ combined);
                            int delta = -RoundMixer.mix(mixRight | ~mixLeft, 2, mixRight - mixLeft, 2);
                            v1 = (short) SumMixer.mix(v1, 3, -(TermMixer.mix(v1, -4, 1, delta) | delta & 2), 1);
                            v0 -= (short) ((v1 << 4) + keyWords[0]) ^ (sum | v1) - (~v1 & 0x20 & sum) + ((0x20 | v1) & sum)
                                    ^ (v1 >>> 5) + keyWords[1];
                            sum = (short) DeltaMixer.mix(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    // Loads the block at index into two 16-bit values. v1 takes byte index+2 as
                    // its low byte and index+3 as its high byte, since the array index expression
                    // reduces to 2 - (-index). sum restarts at the same fixed value for every
                    // block.
                    case -1809249287:
                        {
                            Class<DebuggerCheck> owner = DebuggerCheck.class;
                            byte first = data[index];
                            int low = 255 - (first | 0xff) + (ClassSalt.of(owner, first) + 32);
                            v0 = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassSalt.of(DebuggerCheck.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                            int negIndex = -index;
                            int mixed = negIndex | 2;
                            v1 = (short) (data[mixed - negIndex * 2 + (negIndex ^ 2 ^ mixed)] & 0xff | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            state = 2093236949;
                            continue nextBlock;
                        }
                    case -1740520186:
                        // Holds the four 16-bit key words used by every round.
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // The first index expression gives 0, 2, 4, 6 for index 0 to 3, so the
                            // low byte is key[2*index]. Because (x ^ y) + (x & y) equals x | y,
                            // each word is the low byte ORed with a second shifted key byte.
                            int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int highByte = (key[index * 2 + ((ClassSalt.of(DebuggerCheck.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassSalt.of(DebuggerCheck.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                            index++;
                            stateKey = ((ClassSalt.of(DebuggerCheck.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            stateMask = -533943416;
                            break;
                        }
                    // Handles the tail bytes after the last full block: the target index reduces
                    // to length - index, so byte length-index is XORed with key[index % 8].
                    // Example: with 10 bytes, index 2 changes byte 8 with key[2], then index 1
                    // changes byte 9 with key[1].
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int mixed = negLength | negIndex;
                            data[mixed - negLength * 2 + (negLength ^ negIndex ^ mixed)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            stateKey = StateMixer.mix(0, -1, 268567684, (ClassSalt.of(DebuggerCheck.class, -1) | 0x6d1bd13) & 0x468d5000);
                            stateMask = 836032333;
                            break;
                        }
                    case 766056152:
                        if (index < 4) {
                            stateKey = StepMixer.mix(1913346235, 2, -1913346236, 1);
                            stateMask = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // For a 10-byte array this is 2, the count of bytes left after the last
                        // full block.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassSalt.of(DebuggerCheck.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        // Block-aligned end: 10 bytes give limit 8, so blocks are read at offsets
                        // 0 and 4.
                        limit = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        // The tail loop counts index down to 0, then moves to the returning state.
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // Writes v0 and v1 back little-endian over the same four bytes, then
                        // advances to the next block.
                        data[index] = (byte) (v0 & 0xff);
                        data[index + 1] = (byte) (v0 >> 8 & 0xff);
                        data[IndexMixer.mix(-1, 2, 2, 2, index)] = (byte) ((MaskMixer.mix(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & v1);
                        data[index + 3] = (byte) (v1 >> (ClassSalt.of(DebuggerCheck.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    // Any state value not matched gets its next state from the mixed pair below.
                    default:
                        stateKey = SumMixer.mix(45165696, 3, -TermMixer.mix(45165696, -4, 1, -1811807712), 1);
                        stateMask = -361272203;
                        break;
                }
                // Cases that break instead of continuing take their next state from stateMask ^
                // stateKey.
                state = stateMask ^ stateKey;
            }
        }
    }

    /**
     * Null-checks context and then does exactly what runChecks does.
     */
    @Override
    public void initialize(Context context) {
        byte[] contextName = {};
        decrypt(contextName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(contextName, charset).intern());

        this.runChecks(context);
    }

    public final void runChecks(Context context) {
        byte[] contextName = {};
        decrypt(contextName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(contextName, charset).intern());

        // runTimed runs the task, and report receives its returned value.
        this.report(this.runTimed(new CheckTask(5, this, context)));
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's ApplicationInfo. When it is set, a finding is recorded
     * through addCheck and true is returned; otherwise nothing is recorded.
     */
    public final boolean isDebuggable(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            byte[] titleBytes = new byte[]{};
            decrypt(titleBytes, new byte[]{});
            String data = new String(titleBytes, StandardCharsets.UTF_8).intern();
            byte[] detailBytes = new byte[]{};
            decrypt(detailBytes, new byte[]{});
            addCheck(data, (new String(detailBytes, StandardCharsets.UTF_8)).intern());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern as isDebuggable, driven by Debug.isDebuggerConnected, which reports whether a
     * debugger is attached at the moment of the call.
     */
    public final boolean isDebuggerConnected() {
        if (Debug.isDebuggerConnected() != false) {
            byte[] titleBytes = new byte[]{};
            decrypt(titleBytes, new byte[]{});
            String data = new String(titleBytes, StandardCharsets.UTF_8).intern();
            byte[] detailBytes = new byte[]{};
            decrypt(detailBytes, new byte[]{});
            addCheck(data, (new String(detailBytes, StandardCharsets.UTF_8)).intern());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Driven by Debug.waitingForDebugger. Unlike the other two checks, it records its finding
     * through addResult rather than addCheck.
     */
    public final boolean isWaitingForDebugger() {
        if (Debug.waitingForDebugger() != false) {
            byte[] titleBytes = new byte[]{};
            decrypt(titleBytes, new byte[]{});
            String message = (new String(titleBytes, StandardCharsets.UTF_8)).intern();
            byte[] detailBytes = new byte[]{};
            decrypt(detailBytes, new byte[]{});
            addResult(message, (new String(detailBytes, StandardCharsets.UTF_8)).intern());
            return true;
        } else {
            return false;
        }
    }

    // Reads a status file, finds the line with the wanted prefix and reports when its numeric value is positive.
    public final boolean isTraced() {
        BufferedReader reader;
        try {
            byte[] pathBytes = {};
            decrypt(pathBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String path = new String(pathBytes, charset).intern();
            // Any failure to open the file, including its absence, makes the check return false.
            FileInputStream stream = new FileInputStream(path);
            InputStreamReader streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader, 1000);
        } catch (Exception e) {
            return false;
        }
        search: {
            boolean traced;
            try {
                traced = true;
                // lineSequence reads lines lazily, so scanning stops at the first matching line.
                Iterator iterator = TextStreamsKt.lineSequence(reader).iterator();
                Object match;
                String line;
                byte[] prefixBytes;
                Charset charset;
                do {
                    if (!iterator.hasNext()) {
                        match = null;
                        break;
                    }
                    match = iterator.next();
                    line = (String) match;
                    prefixBytes = new byte[]{};
                    decrypt(prefixBytes, new byte[]{});
                    charset = StandardCharsets.UTF_8;
                } while (!StringsKt.startsWith(line, new String(prefixBytes, charset).intern(), true));
                String matchedLine = (String) match;
                // When no line matches, the search block is left, the reader is closed and false
                // is returned.
                if (matchedLine == null) {
                    break search;
                }
                // The value is everything after the first 10 characters. A shorter line throws,
                // which the handler below turns into false.
                String value = matchedLine.substring(10);
                byte[] nameBytes = {};
                decrypt(nameBytes, new byte[]{});
                Charset utf8 = StandardCharsets.UTF_8;
                Intrinsics.checkNotNullExpressionValue(value, new String(nameBytes, utf8).intern());
                // The value is trimmed and parsed as an Int. A non-numeric value leaves the search
                // block, which closes the reader and returns false.
                Integer number = StringsKt.toIntOrNull(StringsKt.trim(value).toString());
                if (number == null) {
                    break search;
                }
                // Example: a value of 1234 records a finding and keeps traced true, while 0 or a
                // negative number sets traced to false with no finding.
                if (number.intValue() > 0) {
                    byte[] titleBytes = {};
                    decrypt(titleBytes, new byte[]{});
                    String title = new String(titleBytes, utf8).intern();
                    byte[] detailBytes = {};
                    decrypt(detailBytes, new byte[]{});
                    addCheck(title, new String(detailBytes, utf8).intern());
                } else {
                    traced = false;
                }
            } catch (Throwable error) {
                // closeFinally closes the reader, and the rethrown error lands in the inner catch,
                // so any failure while reading yields false.
                try {
                    CloseableKt.closeFinally(reader, error);
                    throw error;
                } catch (Exception closeError) {
                    return false;
                }
            }
            // Normal path: the reader is closed and traced returned; a failure while closing gives
            // false.
            try {
                reader.close();
                return traced;
            } catch (Exception e) {
                return false;
            }
        }
        // Reached only through break search, when there is no matching line or no numeric value.
        try {
            reader.close();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isBlocking() {
        // Always returns false.
        return false;
    }

    /**
     * Supplies the constructors used for MARKER; both do nothing.
     */
    public static final class Marker {
        public Marker() {}

        public Marker(DefaultConstructorMarker marker) {}
    }

    // This file's own MaskMixer: its mix differs from the package's.
    private static final class MaskMixer {
        /**
         * Example: mix(5, 2, 3, 1) = (5 - 2) * 3 + 1 = 10.
         */
        static int mix(int a, int b, int c, int d) {
            return (a - b) * c + d;
        }
    }

    // This file's own StateMixer: its mix differs from the package's.
    private static final class StateMixer {
        /**
         * A plain sum that wraps on int overflow; for example, mix(0, -1, 4, 2) = 5.
         */
        static int mix(int a, int b, int c, int d) {
            return a + b + c + d;
        }
    }
}
