/*
 * Lazily builds one shared security runner and, from a context and configuration, wires up its
 * services: a service locator, a core built from the configuration, a flag table backed by the
 * installation store, an application security context and a scheduler. getInstance creates the
 * runner under a static ReentrantLock. The constructor picks a coroutine dispatcher from the mode
 * and then either initializes at once on the calling thread or launches initialization on
 * Dispatchers.Default, signalling completion through initJob. Until initialize finishes, the
 * service fields stay null, so the incident methods fall back to cached flags on Talsec and
 * getByteBuffer throws. cancelScope stops the shared coroutine scope and the scheduler, while each
 * decrypt decodes a byte array in place to supply names and messages for null checks and errors.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecConfig;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.internal.MainDispatcherLoader;

/**
 * Wrapper for initialization of the talsec runner with context and configuration parameters
 * creates and manages individual services
 */

public final class SecurityRunner {

    /**
     * Shared runner. getInstance assigns it under the lock on first use. The no-argument
     * getInstance reads it without the lock and returns null until a runner has been created.
     */
    public static SecurityRunner instance;
    /**
     * Guards the null check and creation in getInstance, so concurrent first calls through that
     * path build at most one runner.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Static holder for getInstance and the decrypt it uses; created once when the class loads.
     */
    public static final Companion Companion = new Companion(null);
    
    
    /**
     * These service fields stay null until initialize assigns them in this order: serviceLocator,
     * core, flagTable, appContext, then scheduler. In BACKGROUND mode that happens on another
     * thread after the constructor returns, so any reader must tolerate null.
     */
    public ServiceLocator serviceLocator;
    public SecurityContextImpl appContext;
    public FlagTable flagTable;
    public TalsecScheduler scheduler;
    public TalsecCore core;

    
    
    /**
     * Built once in the constructor from a SupervisorJob and the mode's dispatcher. It is passed
     * to the scheduler and to the malware setup check, so cancelScope reaches their coroutines
     * too.
     */
    public final CoroutineScope scope;
    /**
     * Set only in BACKGROUND mode, before the initialization coroutine is launched, and completed
     * with Unit once initialize returns. It stays null in FOREGROUND mode.
     */
    public CompletableDeferred<Unit> initJob;

    
    /**
     * Holds the static entry point. Both constructors do nothing; the second ignores its marker
     * argument.
     */
    public static final class Companion {
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {}

        /**
         * Get the instance of SecurityRunner
         *
         * @param context Context of application
         * @param config Configuration for the Security runner
         * @param mode Mode in which security / talsec will run
         * @return Singleton of SecurityRunner
         */
        public final SecurityRunner getInstance(Context context, TalsecConfig config, TalsecMode mode) {
            // Each argument is null-checked first. The parameter name reported on failure comes
            // from decoding a byte array in place and interning it as a UTF-8 string, so a null
            // context, config or mode throws before the lock is taken.
            byte[] encodedContext = {};
            decrypt(encodedContext, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullParameter(context, new String(encodedContext, charset).intern());
            byte[] encodedConfig = {};
            decrypt(encodedConfig, new byte[]{});
            Intrinsics.checkNotNullParameter(config, new String(encodedConfig, charset).intern());
            byte[] encodedMode = {};
            decrypt(encodedMode, new byte[]{});
            Intrinsics.checkNotNullParameter(mode, new String(encodedMode, charset).intern());

            // Taken through the static accessor and held across both the creation and the read of
            // instance, so two threads cannot both see null and each construct a runner.
            Lock lock = SecurityRunner.access$getLock$cp();
            lock.lock();
            SecurityRunner current;
            try {
                // Only the first successful call constructs; later calls return the existing
                // runner and ignore their context, config and mode. In FOREGROUND mode the
                // constructor runs initialize, so the whole service setup happens while this lock
                // is held.
                if (SecurityRunner.instance == null) {
                    instance = new SecurityRunner(context, config, mode);
                }
                // Re-read after the assignment. The null branch below throws an
                // uninitialized-property error whose name is decoded the same way; the trailing
                // throw null is never reached.
                current = SecurityRunner.instance;
                if (current == null) {
                    byte[] encodedName = {};
                    decrypt(encodedName, new byte[]{});
                    Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                    throw null;
                }
            } finally {
                // Released in finally, so an exception from the constructor does not leave the
                // lock held and block every later caller.
                lock.unlock();
            }
            return current;

        }

        // Decodes data in place with the key; both arrays are modified.
        public static void decrypt(byte[] data, byte[] key) {
            // Runs as a loop over an integer state. Each pass derives a selector from state and
            // switches on it; the chosen case performs one step and sets the next state. Work
            // variables keep their values between passes: keyBytes and target alias the arguments
            // once setup runs, offset walks whole 4-byte words, and remainder and tail track the
            // bytes past the last whole word. The loop ends only through the case that returns.
            byte[] source = data;
            byte[] keyBytes = null;
            int state = -1003175592;
            int remainder = 0;
            int tail = 0;
            int offset = 0;
            byte[] target = null;
            while (true) {
                // high and low are both taken from the current state. The selector mixes them with
                // fixed constants, so each state value leads to one case label or to default.
                int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int low = state >>> 8;
                int mixed = ~((~low | 0xbeb383ec | high) - (low & 0xbeb383ec | high));
                int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
                // This preset is the next state for any case that continues without assigning one.
                // A case that breaks instead picks up the assignment after the switch.
                state = -1216566512;
                int flag = 1;
                switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                    case -1922532006:
                        {
                            // Trailing-byte check. Every comparison with Double.NaN is false, so
                            // the ternary yields 1, flag stays 1 and the first branch is always
                            // taken. tail is then loaded with remainder, the count of bytes past
                            // the last whole word.
                            int length = target.length;
                            int negRemainder = 0 - remainder;
                            double keyValue = (byte) keyBytes[IntSum.apply(0, length & 2 | IntMask.apply(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = 935800592;
                            } else {
                                state = -1671996003;
                            }
                            tail = remainder;
                            continue;
                        }
                    case -1486048729:
                        {
                            // Setup step. (length & ~r) - (~length & r) equals length - r, the
                            // length covered by whole 4-byte words; for data of length 6 that is
                            // 4. The next state depends on whether at least one whole word exists.
                            int length = data.length;
                            int dataRemainder = 0 - (0 - data.length % 4);
                            if ((length & ~dataRemainder) - (~length & dataRemainder) <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? -1515449616 : 935800592;
                            if (flag == 0) {
                                state = -10521562;
                            }
                            // From here on, target aliases data and keyBytes aliases key, so every
                            // write below lands in the caller's arrays. Each step reads key at the
                            // same indexes it touches in data, so a shorter key raises
                            // ArrayIndexOutOfBoundsException.
                            keyBytes = key;
                            target = source;
                            offset = 0;
                            continue;
                        }
                    case -497756741:
                        {
                            // Key update for the trailing byte at index length - tail. Once the
                            // bitwise sums are reduced, both reads resolve to that same index, and
                            // the new value is stored back there.
                            int length = target.length;
                            int negTail = 0 - tail;
                            int index = (length | negTail) * 2 - (length ^ negTail);
                            byte current = keyBytes[index];
                            int targetLength = target.length;
                            byte previous = keyBytes[(negTail | targetLength) - (~negTail & 0x45569591 & targetLength)
                                    + ((0x45569591 | negTail) & targetLength)];
                            keyBytes[index] = (byte) ((byte) ((byte) (previous ^ ~current) + (byte) ((byte) 2 * (byte) (previous | current)))
                                    + (byte) 1);
                            state = 935800592;
                            continue;
                        }
                    case 256719606:
                        {
                            // Word step. pos3, pos2 and pos1 reduce to offset + 3, offset + 2 and
                            // offset + 1 because offset is always a multiple of four; for offset 4
                            // they are 7, 6 and 5.
                            int pos3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyTop = (byte) keyBytes[pos3];
                            int keyWord3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int plusTwo = offset + 2;
                            int pos2 = plusTwo - (offset & 2);
                            int keyByte2 = keyBytes[pos2] & 0xff;
                            int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyAcc = IntMerge.apply(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                            int pos1 = plusTwo + (-1 - offset | 0xfffffffe);
                            int keyByte1 = keyBytes[pos1] & 0xff;
                            int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                            int keyAcc2 = keyWord1 - 1 - (~keyAcc | keyWord1);
                            // The four key bytes at offset..offset+3 are merged into keyInt and
                            // the four data bytes into dataInt, each through a chain of masked
                            // sums.
                            int keyByte0 = keyBytes[offset] & 0xff;
                            int keyInt = ~((keyByte0 | (~keyAcc2 | 0xd2faa664)) - (keyAcc2 & 0xd2faa664 | keyByte0));
                            byte dataTop = (byte) target[pos3];
                            int dataWord3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                            int dataByte2 = target[pos2] & 0xff;
                            int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                            int dataByte1 = target[pos1] & 0xff;
                            int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = target[offset] & 0xff;
                            double keyAsDouble = keyInt;
                            // keyAsDouble compared with NaN always gives 1, and 1 >>> 31 is 0, so
                            // shiftedKey equals keyInt.
                            int shiftedKey = keyInt << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                            int dataAcc = -659933419 - (1983400305 - dataWord3 | dataWord3 & 2);
                            int dataAcc2 = (dataAcc ^ ~dataWord2) + (dataAcc | dataWord2) * 2 + 1;
                            int dataAcc3 = (dataAcc2 ^ dataByte0) + (dataAcc2 & dataByte0) * 2;
                            int dataInt = (dataAcc3 | dataWord1) - (0x8249843b & ~dataWord1 & dataAcc3) + ((dataWord1 | 0x8249843b) & dataAcc3);
                            // result combines the key word with the data word. Its four bytes are
                            // written back lowest first, so the word at offset 0 ends up in bytes
                            // 0..3 of data.
                            int result = IntJoin.apply(shiftedKey | dataInt, 2, shiftedKey, dataInt);
                            target[offset] = (byte) result;
                            target[pos1] = (byte) (result >>> 8);
                            target[pos2] = (byte) (result >>> 16);
                            target[pos3] = (byte) (result >>> 24);
                            // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, because a ^ b
                            // plus twice a & b is a + b. The loop continues while offset is below
                            // length - length % 4, so for length 10 it stops at offset 8.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = target.length;
                            int negRemainder = 0 - target.length % 4;
                            long position = offset;
                            long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = -1515449616;
                            } else {
                                state = 935800592;
                            }
                            if (below != 0) {
                                continue;
                            }
                            state = -10521562;
                            continue;
                        }
                    case 1429728656:
                        {
                            // Counts the bytes past the last whole word. A remainder of 0
                            // continues with the preset state, while 1 to 3 break to the state
                            // assigned after the switch.
                            remainder = target.length % 4;
                            long position = remainder;
                            long limit = 1;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below == 0) {
                                state = 935800592;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    // The only exit from the loop.
                    case 1870596681:
                        return;
                    case 1879000533:
                        {
                            // Trailing-byte step. The data byte read, the key byte read and the
                            // data byte written all sit at index length - tail once the
                            // expressions are reduced; for length 6 and tail 2 that is index 4.
                            // The new byte is the data byte XORed with a value derived from the
                            // key byte.
                            int length = target.length;
                            int negTail = 0 - tail;
                            int posTail = 0 - negTail;
                            int combinedBits = posTail | length;
                            int targetLength = target.length;
                            byte dataByte = target[(posTail ^ targetLength) - (~targetLength & posTail) * 2];
                            int lengthAgain = target.length;
                            byte keyByte = keyBytes[(negTail | lengthAgain) * 2 - (lengthAgain ^ negTail)];
                            target[combinedBits - posTail * 2 + (length ^ posTail ^ combinedBits)] = (byte) ((byte) ~keyByte
                                    + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                            // ~tail + tail * 2 is tail - 1. Comparing tail with 2 then picks the
                            // next state.
                            remainder = ~tail + tail * 2;
                            long position = tail;
                            long limit = 2;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below == 0) {
                                state = 935800592;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    // Any selector without a case forces a fixed state and loops again.
                    default:
                        state = 935800592;
                        continue;
                }
                state = -1058029970;
            }
        }
    }

    /**
     * Sets up the coroutine scope for the mode, then initializes either synchronously or in a
     * launched coroutine. A mode other than FOREGROUND or BACKGROUND throws
     * NoWhenBranchMatchedException in the first switch.
     */
    public SecurityRunner(Context context, TalsecConfig config, TalsecMode mode) {
        // A SupervisorJob with no parent, so a failing child coroutine does not cancel its
        // siblings or the scope. cancelScope cancels this job.
        CompletableJob job = SupervisorKt.SupervisorJob((Job) null);
        CoroutineDispatcher init;
        // FOREGROUND uses the main dispatcher held by MainDispatcherLoader; BACKGROUND uses
        // Dispatchers.Default.
        switch (mode) {
            case FOREGROUND:
                init = (MainDispatcherLoader.dispatcher);
                break;
            case BACKGROUND:
                init = (Dispatchers.getDefault());
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.scope = CoroutineScopeKt.CoroutineScope(job.plus(init));
        switch (mode) {
            case FOREGROUND:
                // Runs initialize on the calling thread before the constructor returns, so in
                // FOREGROUND mode every service field is set once getInstance returns, and initJob
                // stays null.
                initialize(context, config);
                return;
            case BACKGROUND:
                {
                    // Coroutine body for BACKGROUND mode. It captures the constructor's context
                    // and config, runs initialize on the scope's dispatcher and then completes
                    // initJob. label is never changed here, so a run always takes the first branch
                    // of invokeSuspend.
                    @DebugMetadata(c = "com.zallador.talsec_security.security.runner.TalsecRunner$1", f = "TalsecRunner.kt", l = {}, m = "invokeSuspend")
                    final class BackgroundInitialization extends SuspendLambda implements Function2<Object, Object, Object> {
                        public int label;

                        public BackgroundInitialization(Continuation completion) {
                            super(2, completion);
                        }

                        // Each invoke builds a fresh instance through create and starts it with
                        // Unit, so no state carries over from an earlier run.
                        public final Object invoke(CoroutineScope scope, Continuation completion) {
                            return ((BackgroundInitialization) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
                        }

                        @Override
                        public final Continuation create(Object param, Continuation completion) {
                            return new BackgroundInitialization(completion);
                        }

                        // Untyped entry point used by the coroutine machinery; it casts its
                        // arguments and then behaves like the typed invoke.
                        @Override
                        public Object invoke(Object param2, Object param3) {
                            return ((BackgroundInitialization) create((CoroutineScope) param2, (Continuation) param3)).invokeSuspend(Unit.INSTANCE);
                        }

                        @Override
                        public final Object invokeSuspend(Object result) {
                            // throwOnFailure rethrows if the incoming result holds an exception,
                            // so initialize never runs after a failed start. initJob is
                            // null-checked because the coroutine only reads the field; completing
                            // it releases anything awaiting initialization.
                            if (label == 0) {
                                ResultKt.throwOnFailure(result);
                                SecurityRunner.this.initialize(context, config);
                                CompletableDeferred<Unit> initJob = SecurityRunner.this.initJob;
                                Unit unit = Unit.INSTANCE;
                                if (initJob != null) {
                                    initJob.complete(unit);
                                }
                                return unit;
                            }
                            // Reached only when label is not 0. Throws IllegalStateException with
                            // a message decoded in place from a byte array.
                            byte[] encoded = {};
                            decrypt(encoded, new byte[]{});
                            Charset charset = StandardCharsets.UTF_8;
                            String message = new String(encoded, charset).intern();
                            throw new IllegalStateException(message);
                        }

                        // Decodes data in place with the key; both arrays are modified.
                        public static void decrypt(byte[] data, byte[] key) {
                            // Uses the same state-loop scheme as the Companion's decrypt, but with
                            // its own initial state, selector constants and case labels. It also
                            // processes whole 4-byte words from offset 0 first and then the
                            // trailing bytes.
                            byte[] source = data;
                            byte[] keyBytes = null;
                            int tail = 0;
                            int offset = 0;
                            int remainder = 0;
                            int state = 1516727821;
                            byte[] target = null;
                            while (true) {
                                int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                                int low = state >>> 8;
                                // selector is derived from high and low of the current state
                                // through IntBlend and a constant; the switch maps it to a case.
                                int mixed = IntBlend.apply(0x26cc2060 & ~high & low, low, high, (high | 0x26cc2060) & low);
                                int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
                                state = -365117735;
                                int flag = 1;
                                switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                                    case -1896910703:
                                        {
                                            // Trailing key update. The byte at length - tail is
                                            // replaced by the byte sum of the value read at
                                            // IntFold's index and the current byte, since 2*(p |
                                            // c) - (p ^ c) equals p + c.
                                            int length = target.length;
                                            int negTail = 0 - tail;
                                            int index = (length ^ negTail) + (length & negTail) * 2;
                                            byte current = keyBytes[index];
                                            int targetLength = target.length;
                                            int posTail = 0 - negTail;
                                            int combinedBits = posTail | targetLength;
                                            byte previous = keyBytes[IntFold.apply(posTail, 2, combinedBits, targetLength ^ posTail ^ combinedBits)];
                                            keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                                            state = -746753280;
                                            continue;
                                        }
                                    case -1725904394:
                                        {
                                            // remainder = length % 4. A value of 0 sets a state
                                            // and continues, while 1 to 3 break to the state after
                                            // the switch.
                                            remainder = target.length % 4;
                                            long position = remainder;
                                            long limit = 1;
                                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                                state = -458924450;
                                                continue;
                                            }
                                            break;
                                        }
                                    case -1399959314:
                                        {
                                            // Word step. For a multiple-of-four offset, pos1 and
                                            // pos2 reduce to offset + 1 and offset + 2; pos3 comes
                                            // from IntBlend.
                                            int pos3 = IntBlend.apply(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                                            byte keyTop = (byte) keyBytes[pos3];
                                            int keyWord3 = (keyTop & 0x1000000) * (keyTop | 0x1000000)
                                                    + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                                            int before = offset - 1;
                                            int pos2 = before - (offset | 0xfffffffd);
                                            int keyByte2 = keyBytes[pos2] & 0xff;
                                            int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                                            int keyAcc = IntMerge.apply(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                                            int pos1 = before - (offset | 0xfffffffe);
                                            int keyByte1 = keyBytes[pos1] & 0xff;
                                            int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                                            int keyAcc2 = keyWord1 - 1 - (~keyAcc | keyWord1);
                                            int keyByte0 = keyBytes[offset] & 0xff;
                                            int keyInt = IntMerge.apply(keyAcc2, keyByte0, 1, -1 - keyAcc2 | -1 - keyByte0);
                                            byte dataTop = (byte) target[pos3];
                                            int dataWord3 = (dataTop & 0x1000000) * (dataTop | 0x1000000)
                                                    + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                                            int dataByte2 = target[pos2] & 0xff;
                                            int dataAcc = (dataByte2 * (~dataByte2 & 0x10000) & ~dataWord3) + dataWord3;
                                            int dataByte1 = target[pos1] & 0xff;
                                            int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                                            int dataAcc2 = ~((~dataWord1 | 0x3652d953 | dataAcc) - (0x3652d953 & dataWord1 | dataAcc));
                                            int dataByte0 = target[offset] & 0xff;
                                            int dataInt = ~((~dataAcc2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataAcc2 | dataByte0));
                                            double keyAsDouble = keyInt;
                                            // The NaN comparison leaves the shift at 0. Then
                                            // adjusted + dataInt - 2*(adjusted & dataInt) is
                                            // adjusted XOR dataInt, so each data word is XORed
                                            // with a value derived from the key word.
                                            int shiftedKey = keyInt << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                                            int adjusted = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                                            int result = adjusted + dataInt - (adjusted & dataInt) * 2;
                                            target[offset] = (byte) result;
                                            target[pos1] = (byte) (result >>> 8);
                                            target[pos2] = (byte) (result >>> 16);
                                            target[pos3] = (byte) (result >>> 24);
                                            // offset advances by 4. The limit comes from IntSum
                                            // and IntMask over the length and its remainder, and
                                            // reaching it sets a different next state.
                                            offset = (offset ^ 4) + (offset & 4) * 2;
                                            int length = target.length;
                                            int negRemainder = 0 - target.length % 4;
                                            long position = offset;
                                            long limit = IntSum.apply(0, length & 2 | IntMask.apply(negRemainder, -4, 1, length), negRemainder * 3, 1);
                                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                                            state = below != 0 ? -1605440657 : -365117735;
                                            if (below != 0) {
                                                continue;
                                            }
                                            state = -169475207;
                                            continue;
                                        }
                                    case -1135475043:
                                        return;
                                    case 180635757:
                                        {
                                            // Setup. (length ^ ~-r) + 2*(length | -r) + 1 equals
                                            // length - r, so the test asks whether data holds a
                                            // whole 4-byte word. The aliasing of the arrays and
                                            // the offset reset match the Companion's version.
                                            int length = data.length;
                                            int negRemainder = 0 - data.length % 4;
                                            if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                                                flag = 0;
                                            }
                                            state = flag != 0 ? -1605440657 : -365117735;
                                            if (flag == 0) {
                                                state = -169475207;
                                            }
                                            keyBytes = key;
                                            target = source;
                                            offset = 0;
                                            continue;
                                        }
                                    case 511524454:
                                        {
                                            // Trailing byte. Reads data and key at length - tail
                                            // and writes back keyByte - dataByte + 2*(~keyByte &
                                            // dataByte), which equals keyByte XOR dataByte; for
                                            // length 7 and tail 3 the index is 4. The remainder
                                            // for the next pass comes from IntStep.
                                            int length = target.length;
                                            int negTail = 0 - tail;
                                            int posTail = 0 - negTail;
                                            int targetLength = target.length;
                                            byte dataByte = target[(targetLength | negTail) * 2 - (targetLength ^ negTail)];
                                            int lengthAgain = target.length;
                                            byte keyByte = keyBytes[(negTail ^ lengthAgain) + (lengthAgain & negTail) * 2];
                                            target[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte
                                                    - (byte) dataByte) + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                                            remainder = IntStep.apply(tail, 3, ~tail * 2, 1);
                                            long position = tail;
                                            long limit = 2;
                                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                                state = -458924450;
                                                continue;
                                            }
                                            break;
                                        }
                                    case 961838909:
                                        {
                                            // The NaN comparison is never true, so flag stays 1
                                            // and only the second state assignment takes effect;
                                            // tail is then set from remainder.
                                            int length = target.length;
                                            int negRemainder = 0 - remainder;
                                            double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length)
                                                    + ((negRemainder | 0x9dab291) & length)];
                                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                                flag = 0;
                                            }
                                            if (flag == 0) {
                                                state = 1093626513;
                                            }
                                            if (flag != 0) {
                                                state = -746753280;
                                            }
                                            tail = remainder;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                state = -365117735;
                            }
                        }
                    }
                    // Created before launch because the coroutine may start at once on a Default
                    // thread and reads this field when initialize ends. If it were assigned
                    // afterwards, completion could be skipped.
                    this.initJob = CompletableDeferredKt.<Unit>CompletableDeferred((Job) null);
                    // Launched in the runner's scope with no extra context, so it runs on
                    // Dispatchers.Default under the SupervisorJob, and cancelScope can cancel it
                    // even before it starts.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BackgroundInitialization(null));
                    return;
                }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Marker overload; ignores the marker and delegates to the main constructor.
     */
    public SecurityRunner(Context context, TalsecConfig config, TalsecMode mode, DefaultConstructorMarker marker) {
        this(context, config, mode);
    }

    /**
     * Returns the current runner without taking the lock or creating one; returns null before the
     * first getInstance call with arguments.
     */
    public static final SecurityRunner getInstance() {
        return instance;
    }

    /**
     * Runs the scheduler's screenshot handler once initialization has produced a scheduler.
     * Otherwise it sets a cached screenshot flag through Talsec.Companion, which is the only place
     * the incident goes before a scheduler exists.
     */
    public final void cacheScreenshotIncident() {
        TalsecScheduler scheduler = this.scheduler;
        if (scheduler != null) {
            scheduler.incidentHandlers.screenshot.run();
        } else {
            Talsec.Companion.setIsScreenshotIncidentCached();
        }
    }

    /**
     * Same pattern for screen recording: the scheduler's handler if it exists, otherwise the
     * cached flag on Talsec.Companion.
     */
    public final void cacheScreenRecordingIncident() {
        TalsecScheduler scheduler = this.scheduler;
        if (scheduler != null) {
            scheduler.incidentHandlers.screenRecording.run();
        } else {
            Talsec.Companion.setIsScreenRecordingIncidentCached();
        }
    }

    /**
     * Serializes the flag table. checkNotNullExpressionValue throws if toByteBuffer returns null,
     * using a decoded expression name as its message.
     */
    public final ByteBuffer getByteBuffer() {
        FlagTable flagTable = this.flagTable;
        if (flagTable != null) {
            ByteBuffer byteBuffer = flagTable.toByteBuffer();
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(byteBuffer, new String(encoded, charset).intern());
            return byteBuffer;
        }
        byte[] encoded = {};
        decrypt(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // flagTable is still null before initialize completes, for example while BACKGROUND
        // initialization is running, so this path throws UninitializedPropertyAccessException
        // instead of returning.
        Intrinsics.throwUninitializedPropertyAccessException(new String(encoded, charset).intern());
        throw null;
    }

    /**
     * Cancels the scope's job first and then the scheduler, if one exists.
     */
    public final void cancelScope() {
        CoroutineContext coroutineContext = this.scope.getCoroutineContext();
        // The constructor always puts a SupervisorJob in the scope, so this null branch is not
        // reached for runners it builds.
        Job job = coroutineContext.get(Job.Key);
        if (job == null) {
            throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + this.scope);
        } else {
            // Cancelling with a null cause cancels every child launched in this scope. That
            // includes a pending BACKGROUND initialization and any coroutine the scheduler or the
            // malware setup check launched in it.
            job.cancel((CancellationException) null);
            // If no scheduler was created, only the job is cancelled. The scope stays cancelled,
            // so coroutines launched in it later will not run.
            TalsecScheduler scheduler = this.scheduler;
            if (scheduler != null) {
                scheduler.cancel();
            }

        }
    }

    /**
     * Builds the services in dependency order; each step relies on fields set by earlier ones.
     * Every null branch throws UninitializedPropertyAccessException with a decoded property name,
     * and the throw null after it is never reached.
     */
    public final void initialize(Context context, TalsecConfig config) {
        // The locator comes first because the installation store, the flag table and the
        // application context all depend on it.
        this.serviceLocator = new ServiceLocator(context);
        this.core = TalsecCore.Companion.create(config);
        ServiceLocator serviceLocator = this.serviceLocator;
        if (serviceLocator != null) {
            InstallationStore installationStore = serviceLocator.getInstallationStore();
            this.flagTable = new FlagTable(installationStore);
            serviceLocator = this.serviceLocator;
            if (serviceLocator != null) {
                TalsecCore core = this.core;
                if (core != null) {
                    // core.identity ties the application context to the core created from the same
                    // config.
                    this.appContext = SecurityContextImpl.create(serviceLocator, config, context, core.identity);
                    FlagTable flagTable = this.flagTable;
                    if (flagTable != null) {
                        // bitField from the flag table and appId from the installation store's
                        // device identifiers are the scheduler's inputs, besides context, config
                        // and scope.
                        BitField bitField = flagTable.getBitField();
                        byte[] encoded = {};
                        decrypt(encoded, new byte[]{});
                        Charset charset = StandardCharsets.UTF_8;
                        Intrinsics.checkNotNullExpressionValue(bitField, new String(encoded, charset).intern());
                        ServiceLocator locator = this.serviceLocator;
                        if (locator == null) {
                            byte[] encodedName = {};
                            decrypt(encodedName, new byte[]{});
                            Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                            throw null;
                        }
                        String appId = locator.getInstallationStore().deviceIdentifiers.appId;
                        SecurityContextImpl appContext = this.appContext;
                        if (appContext == null) {
                            byte[] encodedName = {};
                            decrypt(encodedName, new byte[]{});
                            Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                            throw null;
                        }

                        TalsecCore currentCore = this.core;
                        if (currentCore == null) {
                            byte[] encodedName = {};
                            decrypt(encodedName, new byte[]{});
                            Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                            throw null;
                        }

                        // The scheduler receives this.scope, so cancelScope covers it as well. It
                        // is created only after every other service field is set.
                        this.scheduler = new TalsecScheduler(context, bitField, appId, appContext, currentCore, config, this.scope);
                        MalwareDetectionSetupReporter reporter = MalwareDetectionSetupReporter.INSTANCE;
                        ServiceLocator currentLocator = this.serviceLocator;
                        if (currentLocator == null) {
                            byte[] encodedName = {};
                            decrypt(encodedName, new byte[]{});
                            Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                            throw null;
                        }

                        InstallationStore store = currentLocator.getInstallationStore();
                        byte[] encodedMessage = {};
                        decrypt(encodedMessage, new byte[]{});
                        Intrinsics.checkNotNullExpressionValue(store, new String(encodedMessage, charset).intern());
                        // Last step: the malware detection setup check receives the context,
                        // config, installation store and the runner's scope.
                        reporter.checkMalwareDetectionSetup(context, config, store, this.scope);
                        return;
                    }
                    // Fallback for a field that reads back as null right after its assignment; it
                    // throws through Intrinsics like the branches above.
                    byte[] encodedName = {};
                    decrypt(encodedName, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                    throw null;
                }
                byte[] encodedName = {};
                decrypt(encodedName, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
                throw null;
            }
            byte[] encodedName = {};
            decrypt(encodedName, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
            throw null;
        }

        byte[] encodedName = {};
        decrypt(encodedName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.throwUninitializedPropertyAccessException(new String(encodedName, charset).intern());
        throw null;
    }

    // Decodes data in place with the key; both arrays are modified.
    public static void decrypt(byte[] data, byte[] key) {
        // The third state-loop variant, used by the runner's own methods. Like the other two, it
        // handles whole 4-byte words from offset 0 and then the trailing bytes counted back from
        // the end, rewriting both arrays.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            // low + high - (low & high) equals low | high; the selector is then built from that
            // value and two constants.
            int mixed = low + high - (low & high);
            int selector = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Trailing key update. Both reads resolve to index length - tail, and the
                        // stored value is built from that byte and its negation.
                        int length = target.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        int index = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte current = keyBytes[index];
                        int targetLength = target.length;
                        byte previous = keyBytes[(notNegTail ^ targetLength) + (negTail | targetLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negated)) - (byte) (previous ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Word step. For offsets that are multiples of four, pos3 is offset + 3
                        // and pos2 is offset + 2; pos1 comes from IntBlend.
                        int pos3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[pos3];
                        int keyWord3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int pos2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyAcc = ~((keyWord3 | (~keyWord2 | 0x45bca602)) - (0x45bca602 & keyWord2 | keyWord3));
                        int pos1 = IntBlend.apply(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyAcc2 = (~keyAcc & keyByte1 * (~keyByte1 & 0x100)) + keyAcc;
                        int keyInt = keyAcc2 - 1 - (~(keyBytes[offset] & 0xff) | keyAcc2);
                        byte dataTop = (byte) target[pos3];
                        int dataWord3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[pos2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataAcc = ~((dataWord3 | (~dataWord2 | 0xe56f6087)) - (0xe56f6087 & dataWord2 | dataWord3));
                        int dataByte1 = target[pos1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataInt = (dataWord1 + dataAcc - (dataWord1 & dataAcc) & ~dataByte0) + dataByte0;
                        double keyAsDouble = keyInt;
                        int shiftedKey = keyInt << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // combined is shiftedKey XOR dataInt, using a + b - 2*(a & b). result then
                        // adjusts it with constants before its bytes are written back lowest
                        // first.
                        int combined = shiftedKey + dataInt - (shiftedKey & dataInt) * 2;
                        int result = 659933421 - (combined & 2 | -1983400303 - combined);
                        target[offset] = (byte) result;
                        target[pos1] = (byte) (result >>> 8);
                        target[pos2] = (byte) (result >>> 16);
                        target[pos3] = (byte) (result >>> 24);
                        // offset grows by 4 and is compared with length - length % 4, built as
                        // (length ^ -r) + 2*(length & -r). The two outcomes set different next
                        // states, the second through fallback.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            fallback = 196573321;
                        }
                        if (below != 0) {
                            state = -826922365;
                            continue;
                        }
                        // fallback is preset at the top of each pass and is replaced only when a
                        // branch needs the other state.
                        state = fallback;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // As in the other variants, the NaN comparison is never true, so flag
                        // stays 1 and the first state is chosen before tail takes remainder.
                        double keyValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        // Trailing byte. Data and key are read at length - tail, and their XOR,
                        // written as key + data - 2*(key & data), is stored at the index from
                        // IntSum.
                        int length = target.length;
                        int negTail = 0 - tail;
                        int masked = IntMask.apply(negTail, -4, 1, length);
                        int targetLength = target.length;
                        byte dataByte = target[(targetLength ^ negTail) + (targetLength & negTail) * 2];
                        int lengthAgain = target.length;
                        int posTail = 0 - negTail;
                        byte keyByte = keyBytes[(~posTail & lengthAgain) * 2 - (lengthAgain ^ posTail)];
                        target[IntSum.apply(0, length & 2 | masked, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // Reduces to tail - 1, because the two constants ORed with tail are
                        // bitwise complements; for tail 3 it gives 2. A tail below 2 breaks to the
                        // state after the switch.
                        remainder = (0xebda5001 | tail) + (0x1425affe | tail);
                        long position = tail;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Setup. (length ^ r) - 2*(~length & r) is length - r, so flag is 0 when
                        // data has no whole 4-byte word, for instance at a length of 3.
                        int length = data.length;
                        int dataRemainder = 0 - (0 - data.length % 4);
                        if ((length ^ dataRemainder) - (~length & dataRemainder) * 2 <= 0) {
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
                        // remainder = length % 4. A value of 0 breaks to the state assigned after
                        // the switch, while 1 to 3 continue with the preset from the top of the
                        // pass.
                        remainder = target.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // Any selector without a case forces a fixed state and loops again.
                default:
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }

    /**
     * Static accessor for the creation lock, used by getInstance.
     */
    public static final ReentrantLock access$getLock$cp() {
        return lock;
    }

    /**
     * Static accessor for initJob; returns null for a FOREGROUND runner.
     */
    public static final CompletableDeferred<Unit> access$getInitJob$p(SecurityRunner runner) {
        return runner.initJob;
    }

    /**
     * Assigns the shared runner directly, outside the lock that getInstance holds.
     */
    public static final void access$setInstance$cp(SecurityRunner runner) {
        instance = runner;
    }

    /**
     * Static accessor that runs initialize on the given runner. Calling it on a runner that is
     * already initialized rebuilds every service field and creates a new scheduler.
     */
    public static final void access$initialize(SecurityRunner runner, Context context, TalsecConfig config) {
        runner.initialize(context, config);
    }


    
}
