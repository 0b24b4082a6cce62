/*
 * Gathers device and app details for one shared provider. Factory.getInstance creates the single
 * instance under a lock, and initialize then runs a Request. storeResult records the app info and
 * resolveValue turns the response's signals into a string, each counting the two-count latch down
 * once. The getters block on that latch until both have happened, or until initialize's error path
 * opens it. decode and decodeBlocks rewrite byte arrays in place with a key, and every decode call
 * in this file passes an empty key.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.os.Build;

import callbacks.ProviderCallback;
import concurrent.BackgroundExecutor;
import errors.ErrorReporter;
import fallback.FallbackInfo;
import format.SignalFormatter;
import request.AppInfo;
import request.Request;
import request.RequestSource;
import request.RequestTask;
import request.Response;
import runnables.TaskRunnable;
import signals.Signal;
import signals.SignalSet;
import tasks.DelayedKillTask;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Implements the Metadata getters on top of the shared latch. The mutable state sits in public
 * fields that storeResult and resolveValue write on other threads and that the getters read after
 * the latch opens.
 */
public final class SecurityInfoProvider implements Metadata {
    /**
     * Entry point for obtaining the single instance; it is created in the static initializer.
     */
    public static final Factory factory;
    /**
     * Guards creation of instance in Factory.getInstance; result and value are not read or written
     * under it.
     */
    public static final ReentrantLock lock;

    // Released once for the app info and once for the computed value.
    public final CountDownLatch ready = new CountDownLatch(2);
    /**
     * Runs only the task queued by the constructor. initialize shuts it down in its finally block,
     * which lets an already submitted task finish but refuses new ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set by storeResult. If a null AppInfo is stored, the name and identifier getters return null
     * once the latch opens.
     */
    public AppInfo result = null;
    /**
     * Set by resolveValue, and an empty string when combining fails; it stays null if resolveValue
     * throws.
     */
    public String value = null;

    /**
     * Created lazily by Factory.getInstance; setInstance replaces it without taking the lock.
     */
    public static SecurityInfoProvider instance = null;

    public static final String label;

    public SecurityInfoProvider(final Context context) {
        // Queues a DelayedKillTask on this object's own single-thread executor, so construction
        // returns at once and the task runs on that executor's thread.
        executor.execute(new DelayedKillTask(25, context, this));
    }

    /**
     * Takes a marker that is never read and only delegates to the context constructor.
     */
    public SecurityInfoProvider(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    @Override
    public String getVersion() {
        try {
            // Waits only while value is unset. await returns when the count reaches zero, so the
            // caller waits for both the app info and the value, not just the value. An
            // InterruptedException from await is rethrown unchecked through sneakyThrow.
            if (value == null) {
                ready.await();
            }
            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getDescription() {
        // Joins brand, model, device, board and identifier in that order, each followed by a fixed
        // separator built from a byte table; the getIdentifier call may block until the latch
        // opens.
        String board = Build.BOARD;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String identifier = getIdentifier();
        // A null identifier is replaced by a fixed string, so the StringBuilder never appends the
        // text null in its place.
        if (identifier == null) {
            byte[] fallbackBytes = {};
            decode(fallbackBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            identifier = new String(fallbackBytes, charset).intern();
        }
        byte[] afterBrandBytes = {104};
        // The key is empty, so decode returns at once and the bytes become text unchanged; the
        // same holds for every decode call below.
        decode(afterBrandBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String afterBrand = new String(afterBrandBytes, charset).intern();
        byte[] afterModelBytes = {29};
        decode(afterModelBytes, new byte[]{});
        String afterModel = new String(afterModelBytes, charset).intern();
        byte[] afterDeviceBytes = {116};
        decode(afterDeviceBytes, new byte[]{});
        String afterDevice = new String(afterDeviceBytes, charset).intern();
        byte[] afterBoardBytes = {-119};
        decode(afterBoardBytes, new byte[]{});
        String afterBoard = new String(afterBoardBytes, charset).intern();
        return new StringBuilder().append(brand).append(afterBrand).append(model).append(afterModel).append(device).append(afterDevice).append(board).append(afterBoard).append(identifier).toString();
    }

    @Override
    public String getIdentifier() {
        try {
            // Same wait as getVersion: a null result means the latch may still be closed.
            if (result == null) {
                ready.await();
            }
            AppInfo appInfo = result;
            // appInfo is null here when a null AppInfo was stored or when initialize's error path
            // opened the latch without a result.
            if (appInfo != null) {
                return appInfo.identifier;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getName() {
        try {
            // Same wait as getIdentifier, reading the name from the same AppInfo.
            if (result == null) {
                ready.await();
            }
            AppInfo appInfo = result;
            if (appInfo != null) {
                return appInfo.name;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        // Formats name, identifier and version between fixed pieces, replacing each null with its
        // own fallback; each of the three getters may block on the latch.
        StringBuilder sb = new StringBuilder();
        byte[] prefixBytes = {};
        decode(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String prefix = new String(prefixBytes, charset).intern();
        String name = getName();
        if (name == null) {
            byte[] nameBytes = {122};
            decode(nameBytes, new byte[]{});
            name = new String(nameBytes, charset).intern();
        }
        byte[] beforeIdentifierBytes = {};
        decode(beforeIdentifierBytes, new byte[]{});
        String beforeIdentifier = new String(beforeIdentifierBytes, charset).intern();
        String identifier = getIdentifier();
        if (identifier == null) {
            byte[] identifierBytes = {85};
            decode(identifierBytes, new byte[]{});
            identifier = new String(identifierBytes, charset).intern();
        }
        byte[] beforeVersionBytes = {};
        decode(beforeVersionBytes, new byte[]{});
        String beforeVersion = new String(beforeVersionBytes, charset).intern();
        String version = getVersion();
        if (version == null) {
            byte[] versionBytes = {-117};
            decode(versionBytes, new byte[]{});
            version = new String(versionBytes, charset).intern();
        }
        byte[] suffixBytes = {-16, 52};
        decode(suffixBytes, new byte[]{});
        return sb.append(prefix).append(name).append(beforeIdentifier).append(identifier).append(beforeVersion).append(version).append(new String(suffixBytes, charset).intern()).toString();
    }

    public static final void initialize(final Context context, SecurityInfoProvider securityInfoProvider) {
        try {
            // runRequest only submits the task and returns, and resolveValue then reads
            // request.outcome on the calling thread; both work on this one Request.
            final Request request = new Request(new RequestSource(context, 6));
            securityInfoProvider.runRequest(request);
            securityInfoProvider.resolveValue(request);
        } catch (Exception unused) {
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            decode(secondBytes, new byte[]{});
            new String(secondBytes, charset).intern();
            // Release every waiter so the getters do not block forever.
            int count = (int) securityInfoProvider.ready.getCount();
            for (int i = 0; i < count; i++) {
                securityInfoProvider.ready.countDown();
            }
        } finally {
            // Runs on success and failure alike, so the constructor's executor takes no new work
            // after initialize.
            securityInfoProvider.executor.shutdown();
        }
    }

    public final void runRequest(Request request) {
        // One callback object serves as both callback arguments of RequestTask, and it is also the
        // one given the fallback below.
        ProviderCallback callback = new ProviderCallback(this, 6);
        RequestTask task = new RequestTask(request, callback, callback);
        Object outcome;
        try {
            // Only a failure of submit itself is caught here; failures inside the running task do
            // not reach this block.
            BackgroundExecutor.service.submit(new TaskRunnable(task, 20));
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            // Wraps the thrown error in a Kotlin Result failure so it can be inspected like a
            // returned result.
            outcome = ResultKt.createFailure(e);
        }
        Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (error != null) {
            // When submitting fails, the callback still receives FallbackInfo.empty, and then the
            // error is reported.
            callback.invoke(FallbackInfo.empty);
            ErrorReporter.report(error);
        }
    }

    public static final Unit storeResult(SecurityInfoProvider securityInfoProvider, AppInfo appInfo) {
        // The field is written before countDown, and await returning after countDown sees that
        // write. Each call counts down once, so a second call would also use up the value's share
        // of the latch.
        securityInfoProvider.result = appInfo;
        securityInfoProvider.ready.countDown();
        return Unit.INSTANCE;
    }

    public final void resolveValue(Request request) {
        // The outcome is either a Result.Failure or a Response. A Response is swapped for its
        // signals, while a failure passes through to the error checks.
        Object outcome = request.outcome.getValue();
        if (!(outcome instanceof Result.Failure)) {
            outcome = ((Response) outcome).signals;
        }
        Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (error != null) {
            ErrorReporter.report(error);
        }
        // Null on failure, which leads to the exception at the end of the method instead of
        // setting value.
        SignalSet extractOrNull = (SignalSet) (outcome instanceof Result.Failure ? null : outcome);
        if (extractOrNull != null) {
            // Reads all thirty-eight numbered signals and keeps the non-null ones in field order.
            ArrayList arrayListOfNotNull = ArraysKt.filterNotNullTo(new Signal[]{extractOrNull.firstSignal.getValue(), extractOrNull.secondSignal.getValue(),
                    extractOrNull.thirdSignal.getValue(), extractOrNull.fourthSignal.getValue(), extractOrNull.fifthSignal.getValue(),
                    extractOrNull.sixthSignal.getValue(), extractOrNull.seventhSignal.getValue(), extractOrNull.eighthSignal.getValue(),
                    extractOrNull.ninthSignal.getValue(), extractOrNull.tenthSignal.getValue(), extractOrNull.eleventhSignal.getValue(),
                    extractOrNull.twelfthSignal.getValue(), extractOrNull.thirteenthSignal.getValue(), extractOrNull.fourteenthSignal.getValue(),
                    extractOrNull.fifteenthSignal.getValue(), extractOrNull.sixteenthSignal.getValue(), extractOrNull.seventeenthSignal.getValue(),
                    extractOrNull.eighteenthSignal.getValue(), extractOrNull.nineteenthSignal.getValue(), extractOrNull.twentiethSignal.getValue(),
                    extractOrNull.twentyFirstSignal.getValue(), extractOrNull.twentySecondSignal.getValue(), extractOrNull.twentyThirdSignal.getValue(),
                    extractOrNull.twentyFourthSignal.getValue(), extractOrNull.twentyFifthSignal.getValue(), extractOrNull.twentySixthSignal.getValue(),
                    extractOrNull.twentySeventhSignal.getValue(), extractOrNull.twentyEighthSignal.getValue(), extractOrNull.twentyNinthSignal.getValue(),
                    extractOrNull.thirtiethSignal.getValue(), extractOrNull.thirtyFirstSignal.getValue(), extractOrNull.thirtySecondSignal.getValue(),
                    extractOrNull.thirtyThirdSignal.getValue(), extractOrNull.thirtyFourthSignal.getValue(), extractOrNull.thirtyFifthSignal.getValue(),
                    extractOrNull.thirtySixthSignal.getValue(), extractOrNull.thirtySeventhSignal.getValue(), extractOrNull.thirtyEighthSignal.getValue()}, new ArrayList());
            // The extra signal is appended last, after the null filter has run.
            arrayListOfNotNull.add(extractOrNull.extraSignal.getValue());
            SignalFormatter formatter = new SignalFormatter(2);
            // Reads the outcome again: a failure is kept as the result, otherwise Response.combine
            // joins the signals with the formatter and any throw becomes a failure.
            Object combined = request.outcome.getValue();
            if (!(combined instanceof Result.Failure)) {
                Object joined;
                try {
                    joined = Response.combine(formatter, arrayListOfNotNull);
                } catch (Throwable e) {
                    joined = ResultKt.createFailure(e);
                }
                combined = joined;
            }
            Object joinedValue = combined;
            Throwable combineError = joinedValue instanceof Result.Failure ? ((Result.Failure) joinedValue).exception : null;
            if (combineError != null) {
                ErrorReporter.report(combineError);
            }
            // A failure, from the outcome or from combine, stores an empty string instead of the
            // joined text.
            value = (String) (joinedValue instanceof Result.Failure ? "" : joinedValue);
            // Counting down after the write lets getVersion see value once await returns.
            ready.countDown();
            return;
        }
        byte[] messageBytes = {};
        decode(messageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String message = new String(messageBytes, charset).intern();
        // Reached when the outcome was a failure. initialize catches this and opens the latch, so
        // value stays null.
        throw new IllegalArgumentException(message);
    }

    public static final SecurityInfoProvider getInstance() {
        return instance;
    }

    public static final void setInstance(SecurityInfoProvider securityInfoProvider) {
        // Replaces the shared instance without taking lock.
        instance = securityInfoProvider;
    }

    public static final ReentrantLock getLock() {
        return lock;
    }

    public static void decode(byte[] data, byte[] key) {
        // XORs each data byte in place with the key byte at the same index, so the key must be at
        // least as long as the data or keyBytes[index] runs past its end.
        if (key.length == 0) return; // no key: the data stays as it is
        byte[] keyBytes = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] dataBytes = null;
        // Flattened control flow: each state selects one step of the transform.
        while (true) {
            // Each pass derives a case label from state; the computed label, not state itself,
            // picks the step.
            int high = state >>> 8;
            int flag = 1;
            int mixed = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
                        // Writes a new value into the key array, so the caller's key is changed by
                        // the call.
                        keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double probe = (byte) keyBytes[next];
                        // Every comparison with NaN is false, so this expression is always 1 and
                        // flag is never cleared here; the branch taken sets state to 614229416.
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = next;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // Empty data clears flag, which chooses a different next state than the byte
                    // loop.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // Only references are copied, so the writes below change the caller's arrays.
                    dataBytes = data;
                    keyBytes = key;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte current = dataBytes[index];
                        byte keyByte = keyBytes[index];
                        // k + c - 2(k & c) equals k XOR c; for k = 5 and c = 3 that is 8 - 2 = 6,
                        // which is 5 ^ 3.
                        dataBytes[index] = (byte) ((byte) ((byte) keyByte + (byte) current) - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        // (i ^ 1) + 2(i & 1) equals i + 1; for i = 3 that is 2 + 2 = 4.
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long limit = dataBytes.length;
                        // The comparison yields -1, 0 or 1, and >>> 31 & 1 keeps 1 only for -1, so
                        // the loop continues while next is below the data length.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs before any instance exists: it builds label, then the factory and the lock that
        // Factory.getInstance relies on.
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        label = new String(labelBytes, charset).intern();
        factory = new Factory(null);
        lock = new ReentrantLock();
    }

    /**
     * Holds the lazy singleton creation and a word-wise counterpart of decode.
     */
    public static final class Factory {
        public Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
        }

        public final SecurityInfoProvider getInstance(Context context) {
            // Creates the instance on the first call only; later calls return it and ignore their
            // context, and holding the lock makes concurrent first calls share one instance.
            Lock lock = SecurityInfoProvider.getLock();
            lock.lock();
            SecurityInfoProvider inst;
            try {
                if (SecurityInfoProvider.instance == null) {
                    SecurityInfoProvider.instance = new SecurityInfoProvider(context);
                }
                inst = SecurityInfoProvider.instance;
            } finally {
                lock.unlock();
            }
            return inst;
        }

        /**
         * Rewrites data in place as four-byte little-endian words, then treats the one to three
         * leftover bytes one at a time with key bytes at the same positions; nothing in this file
         * calls it.
         */
        public static void decodeBlocks(byte[] data, byte[] key) {
            byte[] source = data;
            byte[] keyBytes = null;
            int index = 0;
            int word = 0;
            int tail = 0;
            int state = -894652659;
            byte[] dataBytes = null;
            // Flattened control flow: each state selects one step of the transform.
            while (true) {
                int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int shifted = state >>> 8;
                int merged = shifted + highBit - (shifted & highBit);
                int offset = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
                int pendingState = 145880015;
                state = 1298988808;
                int flag = 1;
                switch (offset - 1434379843 + (~offset & 0x557ee643) * 2) {
                    case -1970406716:
                        {
                            int length = dataBytes.length;
                            int negIndex = 0 - index;
                            int inverted = ~negIndex;
                            int target = (length | negIndex) - (0x23ed3929 & inverted & length) + ((0x23ed3929 | negIndex) & length);
                            byte current = keyBytes[target];
                            int otherLength = dataBytes.length;
                            byte neighbour = keyBytes[(inverted ^ otherLength) + (negIndex | otherLength) * 2 + 1];
                            int negated = (byte) 0 - (byte) current;
                            // Writes a new value into the key array, so the caller's key changes.
                            keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (neighbour & ~negated)) - (byte) (neighbour ^ negated));
                            state = -34715366;
                            continue;
                        }
                    case -1882653318:
                        {
                            // For a word-aligned offset w this gives w + 3: w | 0xfffffffc is -4,
                            // so w - 1 + 4. The next formula gives w + 2 the same way.
                            int top = word - 1 - (word | 0xfffffffc);
                            byte keyTop = (byte) keyBytes[top];
                            int keyTopBits = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int third = word + 3 + (-1 - word | 0xfffffffd);
                            int keyThird = keyBytes[third] & 0xff;
                            int keyThirdBits = keyThird * (~keyThird & 0x10000);
                            int keyUpper = ~((keyTopBits | (~keyThirdBits | 0x45bca602)) - (0x45bca602 & keyThirdBits | keyTopBits));
                            // (0x29123d35 & w) exceeds (0x29123d34 & w) by w & 1, which is 0 for
                            // an aligned w, so mix returns w + 1.
                            int second = OffsetMixer.mix(0x29123d34 & word, word, 1, 0x29123d35 & word);
                            int keySecond = keyBytes[second] & 0xff;
                            int keyPartial = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                            int keyWord = keyPartial - 1 - (~(keyBytes[word] & 0xff) | keyPartial);
                            byte dataTop = (byte) dataBytes[top];
                            int dataTopBits = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                            int dataThird = dataBytes[third] & 0xff;
                            int dataThirdBits = dataThird * (~dataThird & 0x10000);
                            int dataUpper = ~((dataTopBits | (~dataThirdBits | 0xe56f6087)) - (0xe56f6087 & dataThirdBits | dataTopBits));
                            int dataSecond = dataBytes[second] & 0xff;
                            int dataSecondBits = dataSecond * (~dataSecond & 0x100);
                            int dataFirst = dataBytes[word] & 0xff;
                            int dataWord = (dataSecondBits + dataUpper - (dataSecondBits & dataUpper) & ~dataFirst) + dataFirst;
                            double probe = keyWord;
                            // The NaN comparison is always 1 and 1 >>> 31 is 0, so keyWord is not
                            // shifted.
                            int shiftedKey = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                            // a + b - 2(a & b) equals a XOR b, so the key word is XORed into the
                            // data word before the final adjustment.
                            int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                            int output = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                            // Stores the result back low byte first, at w, w + 1, w + 2 and w + 3.
                            dataBytes[word] = (byte) output;
                            dataBytes[second] = (byte) (output >>> 8);
                            dataBytes[third] = (byte) (output >>> 16);
                            dataBytes[top] = (byte) (output >>> 24);
                            // Advances by four: (w ^ 4) + 2(w & 4) equals w + 4.
                            word = (word ^ 4) + (word & 4) * 2;
                            int length = dataBytes.length;
                            int negRemainder = 0 - dataBytes.length % 4;
                            long position = word;
                            // limit is length minus length % 4, the end of the last full word; for
                            // length 10 that is 8, so words start at 0 and 4 and two bytes remain.
                            long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                            int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (more != 0) {
                                pendingState = 196573321;
                            }
                            if (more != 0) {
                                state = -826922365;
                                continue;
                            }
                            state = pendingState;
                            continue;
                        }
                    case -625567707:
                        return;
                    case 172635213:
                        {
                            int length = dataBytes.length;
                            int negTail = 0 - tail;
                            // The index is length minus tail, the first byte after the last full
                            // word.
                            double probe = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                            if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = -34715366;
                            } else {
                                state = 196573321;
                            }
                            index = tail;
                            continue;
                        }
                    case 614184219:
                        {
                            int length = dataBytes.length;
                            int negIndex = 0 - index;
                            int step = StepMixer.mix(negIndex, -4, 1, length);
                            int dataLength = dataBytes.length;
                            // (L ^ -i) + 2(L & -i) equals L - i; with L = 10 and i = 2 this reads
                            // byte 8, and the key index below works out to L - i as well.
                            byte current = dataBytes[(dataLength ^ negIndex) + (dataLength & negIndex) * 2];
                            int keyLength = dataBytes.length;
                            int restored = 0 - negIndex;
                            byte keyByte = keyBytes[(~restored & keyLength) * 2 - (keyLength ^ restored)];
                            dataBytes[SlotMixer.mix(0, length & 2 | step, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) current)
                                    - (byte) ((byte) 2 * (byte) (keyByte & current)));
                            // The two constants are bitwise complements, so (c | i) + (~c | i)
                            // equals i - 1, and the byte loop walks down from the remainder to 1.
                            tail = (0xebda5001 | index) + (0x1425affe | index);
                            long position = index;
                            long limit = 2;
                            // Stops once index is below 2, that is, after the byte for index 1 is
                            // done.
                            int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (done != 0) {
                                state = 196573321;
                            }
                            if (done != 0) {
                                break;
                            }
                            continue;
                        }
                    case 835516413:
                        {
                            int length = data.length;
                            int remainder = 0 - (0 - data.length % 4);
                            // (L ^ r) - 2(~L & r) equals L - r, so data with no full word skips
                            // the word loop; for length 3 that is 3 - 3 = 0.
                            if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                pendingState = 196573321;
                            }
                            if (flag != 0) {
                                state = -826922365;
                            } else {
                                state = pendingState;
                            }
                            keyBytes = key;
                            dataBytes = source;
                            word = 0;
                            continue;
                        }
                    case 1888416065:
                        {
                            // A remainder of 0 leaves no bytes for the byte-wise part and ends
                            // here.
                            tail = dataBytes.length % 4;
                            long position = tail;
                            long limit = 1;
                            int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (done != 0) {
                                state = 196573321;
                            }
                            if (done != 0) {
                                break;
                            }
                            continue;
                        }
                    default:
                        state = 196573321;
                        continue;
                }
                state = -518432968;
            }
        }
    }

    // This file's own OffsetMixer: its mix differs from the package's.
    private static final class OffsetMixer {
        static int mix(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }

    // This file's own StepMixer: its mix differs from the package's.
    private static final class StepMixer {
        static int mix(int a, int b, int c, int d) {
            // With the arguments in decodeBlocks this yields length - 4 * index.
            return d - a * b;
        }
    }
}
