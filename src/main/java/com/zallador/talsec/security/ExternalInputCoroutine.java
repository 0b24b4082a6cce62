/*
 * Coroutine body that AutomationDetector.onInputEvent launches when a mouse pointer is first seen:
 * it runs a timed check on the detector and passes the result to report. create and both invoke
 * methods build a fresh instance bound to the same detector. invokeSuspend does all the work in a
 * single pass because it has no suspension points, so label stays 0. evaluateExternalInput turns
 * the detector's external-input flag into a CheckResult, and unscramble rewrites byte arrays in
 * place, working on 4-byte words and then the leftover bytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "com.zallador.talsec_security.security.automation.AutomationDetector$checkExternalInput$1", f = "AutomationDetector.kt", l = {}, m = "invokeSuspend")
public final class ExternalInputCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    // Resume counter for the state machine. invokeSuspend accepts only 0, because the body
    // finishes without suspending.
    public int label;
    public final AutomationDetector detector;

    public ExternalInputCoroutine(AutomationDetector automationDetector, kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches the (scope, continuation) call shape of Function2.
        super(2, continuation);
        this.detector = automationDetector;
    }

    public final Object invoke(kotlinx.coroutines.CoroutineScope scope, kotlin.coroutines.Continuation continuation) {
        // A new instance is created for each call instead of reusing this one, so every run starts
        // with label 0.
        return new ExternalInputCoroutine(this.detector, continuation).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Gives the coroutine machinery a fresh instance bound to the given continuation. The
        // value argument is ignored.
        return new ExternalInputCoroutine(this.detector, continuation);
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // Untyped entry point required by Function2. The casts throw ClassCastException for
        // arguments of other types.
        return invoke((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSuspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A nonzero label means the body was resumed after it had already finished, and that is
        // rejected with an IllegalStateException.
        if (this.label != 0) {
            byte[] messageBytes = {};
            unscramble(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            throw new IllegalStateException(new String(messageBytes, charset).intern());
        }
        // Rethrows if the resume value carries a failure instead of running the check.
        kotlin.ResultKt.throwOnFailure(result);
        AutomationDetector automationDetector = detector;

        // runTimed produces the CheckResult from a callbacks.ProviderAction built with the
        // detector and 4.
        CheckResult checkResult = automationDetector.runTimed(new callbacks.ProviderAction(detector, 4));

        automationDetector.report(checkResult);
        return kotlin.Unit.INSTANCE;
    }

    public static final CheckResult evaluateExternalInput(AutomationDetector automationDetector) {
        boolean isInputDetected = AutomationDetector.access$isExternalInputDetected(automationDetector);
        // Passes true as the first argument when no mouse input has been seen. The access$ call
        // also adds a check entry when the flag is set.
        return new CheckResult(!isInputDetected, true, true);
    }

    // Decodes an obfuscated string literal in place
    public static void unscramble(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int word = 0;
        int nextTail = 0;
        // Each pass derives a switch value from state. One branch binds target and keyBytes, one
        // processes a full 4-byte word, and others handle the bytes left after the last full word
        // or end the loop.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int topBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + topBit - (shifted & topBit);
            int salted = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (salted - 1434379843 + (~salted & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int invTail = ~negTail;
                        int position = (length | negTail) - (0x23ed3929 & invTail & length) + ((0x23ed3929 | negTail) & length);
                        byte current = keyBytes[position];
                        int otherLength = target.length;
                        byte neighbour = keyBytes[(invTail ^ otherLength) + (negTail | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (neighbour & ~negated)) - (byte) (neighbour ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        int pos3 = word - 1 - (word | 0xfffffffc);
                        byte key3 = (byte) keyBytes[pos3];
                        int key3Part = (key3 & 0x1000000) * (key3 | 0x1000000) + (key3 & 0xfeffffff) * (~key3 & 0x1000000);
                        int pos2 = word + 3 + (-1 - word | 0xfffffffd);
                        int key2 = keyBytes[pos2] & 0xff;
                        int key2Part = key2 * (~key2 & 0x10000);
                        int keyHigh = ~((key3Part | (~key2Part | 0x45bca602)) - (0x45bca602 & key2Part | key3Part));
                        int pos1 = ByteIndexMath.compute(0x29123d34 & word, word, 1, 0x29123d35 & word);
                        int key1 = keyBytes[pos1] & 0xff;
                        int keyUpper = (~keyHigh & key1 * (~key1 & 0x100)) + keyHigh;
                        // The key bytes at word, pos1, pos2 and pos3 are packed into one int here,
                        // and the data bytes are packed the same way below. pos3 is word + 3 and
                        // pos2 is word + 2 when word is a multiple of 4.
                        int keyWord = keyUpper - 1 - (~(keyBytes[word] & 0xff) | keyUpper);
                        byte data3 = (byte) target[pos3];
                        int data3Part = (data3 & 0x1000000) * (data3 | 0x1000000) + (data3 & 0xfeffffff) * (~data3 & 0x1000000);
                        int data2 = target[pos2] & 0xff;
                        int data2Part = data2 * (~data2 & 0x10000);
                        int dataHigh = ~((data3Part | (~data2Part | 0xe56f6087)) - (0xe56f6087 & data2Part | data3Part));
                        int data1 = target[pos1] & 0xff;
                        int data1Part = data1 * (~data1 & 0x100);
                        int data0 = target[word] & 0xff;
                        int dataWord = (data1Part + dataHigh - (data1Part & dataHigh) & ~data0) + data0;
                        double keyAsDouble = keyWord;
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) is the XOR of the key word and the data word.
                        int combined = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int decoded = 659933421 - (combined & 2 | -1983400303 - combined);
                        // The result is written back with its lowest byte at word and its highest
                        // at pos3, overwriting the data in place.
                        target[word] = (byte) decoded;
                        target[pos1] = (byte) (decoded >>> 8);
                        target[pos2] = (byte) (decoded >>> 16);
                        target[pos3] = (byte) (decoded >>> 24);
                        // (word ^ 4) + (word & 4) * 2 equals word + 4, which moves to the next
                        // word.
                        word = (word ^ 4) + (word & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = word;
                        // limit equals length minus length % 4, the end of the last full word. For
                        // 10 bytes it is 8, so words start at 0 and 4, and bytes 8 and 9 are left
                        // for the tail.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        int negTail = 0 - nextTail;
                        double value = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = nextTail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int tailPos = TailIndexMath.compute(negTail, -4, 1, length);
                        int dataLength = target.length;
                        byte dataByte = target[(dataLength ^ negTail) + (dataLength & negTail) * 2];
                        int keyLength = target.length;
                        int posTail = 0 - negTail;
                        byte keyByte = keyBytes[(~posTail & keyLength) * 2 - (keyLength ^ posTail)];
                        target[StoreIndexMath.compute(0, length & 2 | tailPos, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are complementary bits, so (0xebda5001 | tail) +
                        // (0x1425affe | tail) equals tail - 1, and the tail counter counts down.
                        nextTail = (0xebda5001 | tail) + (0x1425affe | tail);
                        long position = tail;
                        long limit = 2;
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
                        // The expression equals length - length % 4, which is at most 0 only when
                        // data has fewer than 4 bytes. In that case flag is cleared and control
                        // goes to fallback instead of the word loop's state.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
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
                        // Binding happens on this entry pass, before any word or tail branch reads
                        // target or keyBytes.
                        keyBytes = key;
                        target = source;
                        word = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // nextTail starts at length % 4, the number of bytes after the last full
                        // word.
                        nextTail = target.length % 4;
                        long position = nextTail;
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
