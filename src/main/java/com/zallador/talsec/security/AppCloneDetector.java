package com.zallador.talsec.security;

import android.content.Context;

import androidx.security.BNatives;

import tasks.CheckTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class AppCloneDetector extends AppCloneDetectorBase {
    public static final Companion companion = new Companion(null);
    public static final List<String> suspiciousPaths;

    static {
        String[] paths = new String[7];
        byte[] encoded0 = {};
        decode(encoded0, new byte[]{});
        paths[0] = new String(encoded0, StandardCharsets.UTF_8).intern();
        byte[] encoded1 = {};
        decode(encoded1, new byte[]{});
        paths[1] = new String(encoded1, StandardCharsets.UTF_8).intern();
        byte[] encoded2 = {};
        decode(encoded2, new byte[]{});
        paths[2] = new String(encoded2, StandardCharsets.UTF_8).intern();
        byte[] encoded3 = {};
        decode(encoded3, new byte[]{});
        paths[3] = new String(encoded3, StandardCharsets.UTF_8).intern();
        byte[] encoded4 = {};
        decode(encoded4, new byte[]{});
        paths[4] = new String(encoded4, StandardCharsets.UTF_8).intern();
        byte[] encoded5 = {};
        decode(encoded5, new byte[]{});
        paths[5] = new String(encoded5, StandardCharsets.UTF_8).intern();
        byte[] encoded6 = {};
        decode(encoded6, new byte[]{});
        paths[6] = new String(encoded6, StandardCharsets.UTF_8).intern();
        suspiciousPaths = ArraysKt.toList(paths);
    }

    public AppCloneDetector(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
    }

    // The first flag of the result is false as soon as one of the checks hits.
    public static final CheckResult evaluate(AppCloneDetector detector, Context context) {
        boolean detected;
        if (!detector.isFilesDirSuspicious(context) && !detector.scanFileForPaths()) {
            String packageName = context.getPackageName();
            if (!detector.verifyToken(packageName)) {
                detected = false;
            } else {
                detected = true;
            }
        } else {
            detected = true;
        }
        return new CheckResult(!detected, true, true);
    }

    public final boolean isFilesDirSuspicious(Context context) {
        String absolutePath = context.getFilesDir().getAbsolutePath();
        String lowerPath = absolutePath.toLowerCase(Locale.ROOT);
        boolean anyMatch = false;
        for (String path : suspiciousPaths) {
            if (StringsKt.contains(lowerPath, path, false)) {
                anyMatch = true;
                break;
            }
        }
        if (anyMatch) {
            byte[] encodedTag = {};
            decode(encodedTag, new byte[]{});
            addCheck(new String(encodedTag, StandardCharsets.UTF_8).intern(), lowerPath);
        }
        return anyMatch;
    }

    public final void runChecks(Context context) {
        dispatch(runTimed(new CheckTask(4, this, context)));
    }

    public final boolean scanFileForPaths() {
        try {
            byte[] encodedPath = {};
            decode(encodedPath, new byte[]{});
            BufferedReader bufferedReader = new BufferedReader(new FileReader(new String(encodedPath, StandardCharsets.UTF_8).intern()));
            String match = null;
            try {
                Iterator lines = TextStreamsKt.lineSequence(bufferedReader).iterator();
                while (match == null && lines.hasNext()) {
                    String line = (String) lines.next();
                    for (String path : suspiciousPaths) {
                        if (StringsKt.contains(line, path, false)) {
                            match = path;
                            break;
                        }
                    }
                }
                if (match != null) {
                    byte[] encodedTag = {};
                    decode(encodedTag, new byte[]{});
                    addCheck(new String(encodedTag, StandardCharsets.UTF_8).intern(), String.valueOf(suspiciousPaths.indexOf(match)));
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(bufferedReader, error);
                throw error;
            }
            boolean found = match != null;
            bufferedReader.close();
            return found;
        } catch (Exception e) {
            byte[] encodedMessage = {};
            decode(encodedMessage, new byte[]{});
            new String(encodedMessage, StandardCharsets.UTF_8).intern();
            e.toString();
            return false;
        }
    }

    // Decodes the bytes in place with the key.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = MaskMath.mix(0x26cc2060 & ~spread & shifted, shifted, spread, (spread | 0x26cc2060) & shifted);
            int folded = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int target = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[target];
                        int sameLength = buffer.length;
                        int back = 0 - negTail;
                        int combined = back | sameLength;
                        byte other = keyBytes[IndexMath.offset(back, 2, combined, sameLength ^ back ^ combined)];
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remainder = buffer.length % 4;
                        long rest = remainder;
                        long one = 1;
                        if (((rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int highIndex = MaskMath.mix(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighPart = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int previous = offset - 1;
                        int midHighIndex = previous - (offset | 0xfffffffd);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighPart = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyUpper = ShiftMath.merge(keyMidHighPart, keyHighPart, 1, -1 - keyMidHighPart | -1 - keyHighPart);
                        int midLowIndex = previous - (offset | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowPart = keyMidLow * (~keyMidLow & 0x100);
                        int keyPartial = keyMidLowPart - 1 - (~keyUpper | keyMidLowPart);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = ShiftMath.merge(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataHigh = (byte) buffer[highIndex];
                        int dataHighPart = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataMidHigh = buffer[midHighIndex] & 0xff;
                        int dataUpper = (dataMidHigh * (~dataMidHigh & 0x10000) & ~dataHighPart) + dataHighPart;
                        int dataMidLow = buffer[midLowIndex] & 0xff;
                        int dataMidLowPart = dataMidLow * (~dataMidLow & 0x100);
                        int dataPartial = ~((~dataMidLowPart | 0x3652d953 | dataUpper) - (0x3652d953 & dataMidLowPart | dataUpper));
                        int dataLow = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (0x557285b4 & dataPartial | dataLow));
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        int word = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[offset] = (byte) word;
                        buffer[midLowIndex] = (byte) (word >>> 8);
                        buffer[midHighIndex] = (byte) (word >>> 16);
                        buffer[highIndex] = (byte) (word >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        long limit = BoundMath.limit(0, length & 2 | AlignMath.align(negRemainder, -4, 1, length), negRemainder * 3, 1);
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
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int back = 0 - negTail;
                        int sameLength = buffer.length;
                        byte dataByte = buffer[(sameLength | negTail) * 2 - (sameLength ^ negTail)];
                        int bufferLength = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ bufferLength) + (bufferLength & negTail) * 2];
                        buffer[(length ^ back) - (~length & back) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = StepMath.next(tail, 3, ~tail * 2, 1);
                        long current = tail;
                        long two = 2;
                        if (((current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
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

    @Override
    public void initialize(Context context) {
        runChecks(context);
    }

    // Sends the value with a checksum byte, masked, to the native layer and checks the reply the same way.
    public final boolean verifyToken(String value) {
        Random random = Random.Default;
        byte seed = ArraysKt.first(random.nextBytes(1));
        byte mask = ArraysKt.first(random.nextBytes(1));
        BNatives natives = BNatives.a;
        ArrayList<Byte> request;
        if (value == null) {
            byte[] input = this.zeroMarker;
            int length = input.length;
            byte checksum = seed;
            for (int i = 0; i < length; i++) {
                checksum ^= input[i];
            }
            byte[] framed = ArraysKt.plus(input, checksum);
            request = new ArrayList<>(framed.length);
            int framedLength = framed.length;
            for (int i = 0; i < framedLength; i++) {
                request.add(Byte.valueOf((byte) (framed[i] ^ mask)));
            }
        } else {
            byte[] bytes = StringsKt.encodeToByteArray(value);
            int length = bytes.length;
            byte checksum = seed;
            for (int i = 0; i < length; i++) {
                checksum ^= bytes[i];
            }
            byte[] framed = ArraysKt.plus(bytes, checksum);
            request = new ArrayList<>(framed.length);
            int framedLength = framed.length;
            for (int i = 0; i < framedLength; i++) {
                request.add(Byte.valueOf((byte) (framed[i] ^ mask)));
            }
        }
        byte[] response = natives.p(CollectionsKt.toByteArray(request), seed, mask);
        byte[] encodedTag = {};
        decode(encodedTag, new byte[]{});
        String tag = new String(encodedTag, StandardCharsets.UTF_8).intern();
        Boolean verified = null;
        byte[] payload;
        if (response == null) {
            byte[] encodedMessage = {};
            decode(encodedMessage, new byte[]{});
            addResult(tag, new String(encodedMessage, StandardCharsets.UTF_8).intern());
            payload = null;
        } else {
            ArrayList<Byte> unmasked = new ArrayList<>(response.length);
            int responseLength = response.length;
            for (int i = 0; i < responseLength; i++) {
                unmasked.add(Byte.valueOf((byte) (response[i] ^ mask)));
            }
            payload = CollectionsKt.toByteArray(CollectionsKt.dropLast(unmasked, 1));
            byte receivedChecksum = ((Number) CollectionsKt.last(unmasked)).byteValue();
            if (response.length != 1) {
                int payloadLength = payload.length;
                for (int i = 0; i < payloadLength; i++) {
                    seed ^= payload[i];
                }
            }
            if (receivedChecksum != seed) {
                byte[] encodedMessage = {};
                decode(encodedMessage, new byte[]{});
                addResult(tag, new String(encodedMessage, StandardCharsets.UTF_8).intern());
                payload = null;
            } else if (Arrays.equals(payload, oneMarker)) {
                byte[] encodedMessage = {};
                decode(encodedMessage, new byte[]{});
                addResult(tag, new String(encodedMessage, StandardCharsets.UTF_8).intern());
                payload = null;
            } else if (Arrays.equals(payload, this.failMarker)) {
                byte[] encodedMessage = {};
                decode(encodedMessage, new byte[]{});
                addResult(tag, new String(encodedMessage, StandardCharsets.UTF_8).intern());
                payload = null;
            } else if (Arrays.equals(payload, this.zeroMarker)) {
                payload = null;
            }
        }
        if (payload != null) {
            check: {
                if (payload.length == 1) {
                    byte flagByte = payload[0];
                    if (flagByte == 0 || flagByte == 1) {
                        break check;
                    }
                }
                byte[] encodedMessage = {};
                decode(encodedMessage, new byte[]{});
                addResult(tag, new String(encodedMessage, StandardCharsets.UTF_8).intern());
            }
            verified = payload[0] == 1;
        }
        if (verified != null ? verified.booleanValue() : false) {
            byte[] encodedKey = {};
            decode(encodedKey, new byte[]{});
            String resultKey = new String(encodedKey, StandardCharsets.UTF_8).intern();
            byte[] encodedValue = {};
            decode(encodedValue, new byte[]{});
            addCheck(resultKey, new String(encodedValue, StandardCharsets.UTF_8).intern());
            return true;
        }
        return false;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }
    }
}
