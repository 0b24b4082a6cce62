/*
 * Checks that the running app's package name, signing certificates and installer match the
 * expected values held in ThreatInfo, recording each mismatch or error as a labelled entry through
 * the base class helpers (addCheck, addResult, addCertificate and similar). collectDetections
 * calls the individual checks in a fixed order, stores two results as bits in flags and packs the
 * rest into a CheckResult. Every certificate hash goes through the shared static SignatureHasher,
 * which digests bytes with MessageDigest and Base64-encodes them, passing back either the value or
 * a kotlin Result failure as a plain Object. Three checks exchange framed, masked byte arrays with
 * native methods on BNatives and accept a reply only when its trailing XOR checksum matches. Label
 * and message text is kept as byte arrays that are decoded in place just before an interned UTF-8
 * String is built from them.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.security.BNatives;

import com.zallador.talsec_security.security.api.MemoryRewrite;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tasks.DetectorTask;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SignatureVerifier extends SignatureVerifierBase {
    /**
     * Source of the expected values: getCertificateHashes() supplies the Base64 digests that
     * computed hashes are compared against, and getPackageNames() the accepted package names; both
     * are read anew at each use rather than cached here.
     */
    public final ThreatInfo threatInfo;
    /**
     * Only getClass() is called on this in the methods here, which throws NullPointerException
     * when the field is null.
     */
    public final SecurityConfig securityConfig;
    /**
     * Built once in the static initializer from a decoded byte array and interned, like
     * EMPTY_TEXT_2 to EMPTY_TEXT_4.
     */
    public static final String EMPTY_TEXT_1;
    public static final String EMPTY_TEXT_2;
    public static final String EMPTY_TEXT_3;
    public static final String EMPTY_TEXT_4;
    /**
     * One shared hasher with no fields, used by every hashing path in this class and by the static
     * hashCertificate.
     */
    public static final SignatureHasher hasher;

    static {
        // Each constant follows the same steps: decode the byte array in place, then build a UTF-8
        // String and intern it so equal text shares a single instance across the process.
        byte[] firstText = {};
        decode(firstText, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY_TEXT_1 = new String(firstText, charset).intern();
        byte[] secondText = {};
        decode(secondText, new byte[]{});
        EMPTY_TEXT_2 = new String(secondText, charset).intern();
        byte[] thirdText = {};
        decode(thirdText, new byte[]{});
        EMPTY_TEXT_3 = new String(thirdText, charset).intern();
        byte[] fourthText = {};
        decode(fourthText, new byte[]{});
        EMPTY_TEXT_4 = new String(fourthText, charset).intern();
        // Created through the DefaultConstructorMarker constructor, which does the same as the
        // no-argument one.
        hasher = new SignatureHasher(null);
    }

    /**
     * Hashing helper whose methods return Object: on success the plain value (a byte[] digest or a
     * String), on failure a Result.Failure built by ResultKt.createFailure, so callers must test
     * with instanceof Result.Failure before casting.
     */
    public static final class SignatureHasher {
        public SignatureHasher() {}

        /**
         * Static forwarder to hashSignature_impl on the given instance.
         */
        public static final Object hashSignatureWith(SignatureHasher signatureHasher, Signature signature) {
            return signatureHasher.hashSignature_impl(signature);
        }

        /**
         * Computes the digest of bytes with the algorithm whose name is decoded at each call. Any
         * exception from getInstance or digest, such as NoSuchAlgorithmException, is not thrown
         * but wrapped in DetectionException.Failure with a decoded label and returned as a Result
         * failure.
         */
        public final Object digestBytes_impl(byte[] bytes) {
            try {
                byte[] algorithmBytes = {};
                decode(algorithmBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                return MessageDigest.getInstance(new String(algorithmBytes, charset).intern()).digest(bytes);
            } catch (Exception e) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String label = new String(labelBytes, charset).intern();
                return ResultKt.createFailure(new DetectionException.Failure(label, e));
            }
        }

        public SignatureHasher(DefaultConstructorMarker callback) {}

        /**
         * Static forwarder to hashBytes_impl on the given instance.
         */
        public static final Object hashBytesWith(SignatureHasher signatureHasher, byte[] bytes) {
            return signatureHasher.hashBytes_impl(bytes);
        }

        /**
         * Hashes the raw encoded form returned by Signature.toByteArray, so two Signature objects
         * holding the same bytes give the same Base64 string.
         */
        public final Object hashSignature_impl(Signature signature) {
            byte[] byteArray = signature.toByteArray();
            return hashBytes_impl(byteArray);
        }

        /**
         * Turns the digest into a Base64 string with NO_WRAP, so the result has no line breaks and
         * can be compared directly with the expected hashes.
         */
        public final Object hashBytes_impl(byte[] bytes) {
            Object digestResult = digestBytes_impl(bytes);
            // Pulls the exception out of a failure; null means digestResult holds the byte[]
            // digest.
            Throwable e = digestResult instanceof Result.Failure ? ((Result.Failure) digestResult).exception : null;
            if (e == null) {
                byte[] digest = (byte[]) digestResult;
                String encodeToString = Base64.encodeToString(digest, Base64.NO_WRAP);
                // Encoding happens before the digest array is passed to
                // MemoryRewrite.rewriteWithRandomness, so the returned string does not depend on
                // what that call does to the array.
                MemoryRewrite.rewriteWithRandomness(digest);
                return encodeToString;
            }
            // A fresh failure wrapping the same exception, so callers still see the original
            // DetectionException.Failure.
            return ResultKt.createFailure(e);
        }

        /**
         * Returns null without loading anything when CertificateLoader.isSupported() is true.
         * Otherwise it loads certificates through producer, takes the first X509Certificate and
         * returns the Base64 digest of its DER encoding; a load failure, an empty list or a
         * hashing failure all yield null rather than an exception, though getEncoded can still
         * throw CertificateEncodingException.
         */
        public final String hashCertificate(Function0 producer) throws CertificateEncodingException {
            CertificateLoader certificateLoader = CertificateLoader.INSTANCE;
            boolean supported = certificateLoader.isSupported();
            String hash = null;
            Object value = null;
            if (supported) {
                return null;
            }
            // load must run before getCertificates, which then returns either the list or a Result
            // failure from that load.
            certificateLoader.load(producer);
            Object certificates = certificateLoader.getCertificates();
            List list = (List) (certificates instanceof Result.Failure ? null : certificates);
            if (list == null) {
                return null;
            }
            // firstOrNull gives null on an empty list, and only this first certificate is ever
            // hashed.
            Certificate certificate = (X509Certificate) CollectionsKt.firstOrNull(list);
            if (certificate != null) {
                byte[] encoded = certificate.getEncoded();
                if (encoded != null) {
                    Object hashResult = hashBytes_impl(encoded);
                    // A failed hash leaves value null, so hash becomes null as well.
                    if (!(hashResult instanceof Result.Failure)) {
                        value = hashResult;
                    }
                    hash = (String) value;
                    value = hash;
                }
            }
            return hash;
        }

        // Decodes the data buffer in place with the key bytes.
        public static void decode(byte[] data, byte[] key) {
            // source keeps the caller's array; buffer and keyBytes are bound to data and key in
            // the setup case, so every write below lands in the arrays passed in.
            byte[] source = data;
            byte[] keyBytes = null;
            int remainder = 0;
            int offset = 0;
            int tail = 0;
            // state drives the loop: each pass scrambles state into a switch key and the chosen
            // case picks the next state. The value assigned just before the switch applies to
            // cases that set none, the value assigned after the switch applies to cases that break
            // out, and only the returning case ends the loop.
            int state = 1180709023;
            byte[] buffer = null;
            while (true) {
                int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int shifted = state >>> 8;
                int flag = 1;
                int mixed = MixMath.compute(shifted, high, 1, -1 - shifted | -1 - high);
                int folded = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
                state = 1621215041;
                switch (folded - 814310662 - (folded & 0xcf769afa) * 2) {
                    // Tail setup: reads the key byte at index length - remainder, the first byte
                    // after the last full four-byte word, and copies remainder into tail.
                    case -2000520841:
                        {
                            int length = buffer.length;
                            // 0 - (0 - remainder) equals remainder, and (length & ~r) * 2 -
                            // (length ^ r) equals length - r, so with length 7 and remainder 3 the
                            // index is 4.
                            int posRemainder = 0 - (0 - remainder);
                            double keyValue = (byte) keyBytes[(length & ~posRemainder) * 2 - (length ^ posRemainder)];
                            // Any ordered or equality comparison with NaN is false, so this
                            // expression is 1, the test fails and flag stays 1.
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            state = flag != 0 ? 1565752577 : 1621215041;
                            if (flag == 0) {
                                state = -1164716566;
                            }
                            tail = remainder;
                            continue;
                        }
                    // Full-word step: gathers the four bytes from offset to offset + 3 of key and
                    // of buffer into ints, combines them, and writes the result back into buffer.
                    case -870579640:
                        {
                            // For offset a multiple of four, offset - 1 - (offset | 0xfffffffc) is
                            // offset + 3; the next index works out to offset + 2, and idx1 to
                            // offset + 1 since the two SelectMath masks differ only in bit 0 and
                            // offset is even.
                            int idx3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyByte3 = (byte) keyBytes[idx3];
                            // This pattern yields the sign-extended byte shifted left by 24
                            // whether bit 24 is set or not, so it places keyByte3 in the top byte.
                            int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                            int key2 = keyBytes[idx2] & 0xff;
                            // key2 is at most 255, so ~key2 & 0x10000 is 0x10000 and keyMid is
                            // key2 shifted left by 16; keyLow below is likewise key1 shifted left
                            // by 8.
                            int keyMid = key2 * (~key2 & 0x10000);
                            int keyUpper = ~((keyHigh | (~keyMid | 0xb46b5cf6)) - (keyMid & 0xb46b5cf6 | keyHigh));
                            int idx1 = SelectMath.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                            int key1 = keyBytes[idx1] & 0xff;
                            int keyLow = key1 * (~key1 & 0x100);
                            int key0 = keyBytes[offset] & 0xff;
                            int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~key0) + key0;
                            byte dataByte3 = (byte) buffer[idx3];
                            int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int data2 = buffer[idx2] & 0xff;
                            int dataMid = data2 * (~data2 & 0x10000);
                            int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (0xaf2f3113 & dataMid | dataHigh));
                            int data1 = buffer[idx1] & 0xff;
                            int dataLow = data1 * (~data1 & 0x100);
                            int dataMixed = MixMath.compute(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                            int dataWord = dataMixed - 1 - (~(buffer[offset] & 0xff) | dataMixed);
                            double keyValue = keyWord;
                            // The NaN comparison gives 1, and 1 >>> 31 is 0, so shiftedKey equals
                            // keyWord.
                            int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                            // (x ^ c) + (x & c) * 2 equals x + c, and the next line's p + d - (p &
                            // d) * 2 equals p ^ d, so word is (keyWord + 0xe715d017) ^ dataWord,
                            // truncated to 32 bits.
                            int partA = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                            int word = partA + dataWord - (partA & dataWord) * 2;
                            // Written back low byte first: the byte at offset receives bits 0 to 7
                            // and idx3 receives bits 24 to 31.
                            buffer[offset] = (byte) word;
                            buffer[idx1] = (byte) (word >>> 8);
                            buffer[idx2] = (byte) (word >>> 16);
                            buffer[idx3] = (byte) (word >>> 24);
                            // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, moving to the
                            // next word.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = buffer.length;
                            int remainderTerm = RemainderMath.compute(buffer.length, 4, 0, 0);
                            long position = offset;
                            // limit is length - remainderTerm; the word step is chosen again while
                            // offset is below it, otherwise the preset state stays.
                            long limit = (length & ~remainderTerm) * 2 - (length ^ remainderTerm);
                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = 1910359311;
                            }
                            continue;
                        }
                    case -97532338:
                        {
                            // Checks for leftover bytes after the full words; with length 8
                            // remainder is 0, with length 7 it is 3.
                            remainder = buffer.length % 4;
                            long position = remainder;
                            long one = 1;
                            // below is 1 only when remainder is 0, that is, when no trailing bytes
                            // remain.
                            int below = (position < one ? -1 : position == one ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 986083301;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    case 298177592:
                        {
                            // Updates the key array itself: (b2 ^ b1) + 2 * (b2 & b1) equals b1 +
                            // b2, so keyBytes[index] becomes the sum of two key bytes and the
                            // caller's key array changes whenever this case runs.
                            int length = buffer.length;
                            int negTail = 0 - tail;
                            int index = OffsetMath.compute(0, length & 2 | MaskMath.compute(negTail, -4, 1, length), negTail * 3, 1);
                            byte b1 = keyBytes[index];
                            int size = buffer.length;
                            int posTail = 0 - negTail;
                            int merged = posTail | size;
                            byte b2 = keyBytes[FoldMath.compute(posTail, 2, merged, size ^ posTail ^ merged)];
                            keyBytes[index] = (byte) ((byte) (b2 ^ b1) + (byte) ((byte) 2 * (byte) (b2 & b1)));
                            state = 1565752577;
                            continue;
                        }
                    case 373627814:
                        return;
                    case 975213712:
                        {
                            // Tail step: (length | negTail) * 2 - (length ^ negTail) equals length
                            // - tail, so this writes buffer[length - tail]; the value (b2 - b1) +
                            // 2 * (~b2 & b1) equals b2 ^ b1, a buffer byte XORed with a key byte.
                            int length = buffer.length;
                            int negTail = 0 - tail;
                            int size = buffer.length;
                            int inverted = ~negTail;
                            byte b1 = buffer[(size | negTail) - (inverted & 0xd8e528c6 & size) + ((negTail | 0xd8e528c6) & size)];
                            int count = buffer.length;
                            byte b2 = keyBytes[(inverted ^ count) + (count | negTail) * 2 + 1];
                            buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) b2 - (byte) b1)
                                    + (byte) ((byte) 2 * (byte) (~b2 & b1)));
                            // ~tail + tail * 2 equals tail - 1, the count of trailing bytes left
                            // after this one.
                            remainder = ~tail + tail * 2;
                            long position = tail;
                            long two = 2;
                            // below is 1 when tail was 0 or 1, which selects the next state
                            // instead of leaving the switch.
                            int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 986083301;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    case 1548321255:
                        {
                            // Setup: (length & ~rem) - (~length & rem) equals length - rem, so
                            // flag drops to 0 when the data holds no full four-byte word, for
                            // example length 3, and a different next state is chosen.
                            int length = data.length;
                            int rem = 0 - (0 - data.length % 4);
                            if ((length & ~rem) - (~length & rem) <= 0) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = 1910359311;
                            } else {
                                state = 1621215041;
                            }
                            // The other cases dereference buffer and keyBytes, which stay null
                            // until they are bound here; offset starts at the first word.
                            keyBytes = key;
                            buffer = source;
                            offset = 0;
                            continue;
                        }
                    // Unknown selectors loop again with the state preset before the switch.
                    default:
                        continue;
                }
                // Reached only from cases that break out of the switch rather than continue.
                state = -1138188205;
            }
        }
    }

    /**
     * Hands reporter, flags and sink to SignatureVerifierBase and keeps the expected values and
     * config for the checks here.
     */
    public SignatureVerifier(ThreatReporter reporter, BitField flags, ThreatSink sink, ThreatInfo threatInfo, SecurityConfig securityConfig) {
        super(reporter, flags, sink);
        this.threatInfo = threatInfo;
        this.securityConfig = securityConfig;
    }

    public final boolean checkCertificates(Context context) {
        try {
            CertificateLoader certificateLoader = CertificateLoader.INSTANCE;
            // When isSupported() is true nothing is loaded and the method reports success.
            if (!certificateLoader.isSupported()) {
                // Loads certificates through a DetectorTask for this verifier; loadResult then
                // gives a CertificateResult or a Result failure.
                certificateLoader.load(new DetectorTask(this, context, 0));
                Object loadResult = certificateLoader.loadResult();
                byte[] sourceBytes = {};
                decode(sourceBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                // logResult records any failure under the decoded source label and returns the
                // same object, so the instanceof test below still sees the failure.
                Object logged = logResult(loadResult, new String(sourceBytes, charset).intern());
                if (!(logged instanceof Result.Failure)) {
                    CertificateLoader.CertificateResult certificateResult = (CertificateLoader.CertificateResult) logged;
                    Iterable iterable = certificateResult.certificates;
                    // collectionSizeOrDefault only sizes the list: the collection's size, or 10
                    // for other iterables.
                    int size = CollectionsKt.collectionSizeOrDefault(iterable, 10);
                    ArrayList<String> hashes = new ArrayList<>(size);
                    Iterator iterator = iterable.iterator();
                    while (iterator.hasNext()) {
                        Certificate certificate = (X509Certificate) iterator.next();
                        SignatureHasher signatureHasher = hasher;
                        byte[] encoded = certificate.getEncoded();
                        Object hashResult = signatureHasher.hashBytes_impl(encoded);
                        Throwable e = hashResult instanceof Result.Failure ? ((Result.Failure) hashResult).exception : null;
                        // The first certificate that cannot be hashed stops the check with a
                        // recorded error and a false result.
                        if (e != null) {
                            byte[] errorLabel = {};
                            decode(errorLabel, new byte[]{});
                            addCheck(new String(errorLabel, charset).intern(), describeError(e));
                            return false;
                        }
                        hashes.add((String) hashResult);
                    }
                    // Every computed hash must be expected; an empty certificate list passes,
                    // since containsAll of an empty list is true.
                    if (hasAllEntries(hashes)) {
                        return true;
                    }
                    // On a mismatch, the source name, every computed hash and the first
                    // certificate are recorded for the report.
                    byte[] sourceLabel = {};
                    decode(sourceLabel, new byte[]{});
                    addCheck(new String(sourceLabel, charset).intern(), certificateResult.source.name);
                    byte[] hashesLabel = {};
                    decode(hashesLabel, new byte[]{});
                    addPendingStringList(new String(hashesLabel, charset).intern(), hashes);
                    X509Certificate certificate = CollectionsKt.firstOrNull(certificateResult.certificates);
                    if (certificate != null) {
                        byte[] certificateLabel = {};
                        decode(certificateLabel, new byte[]{});
                        addCertificate(new String(certificateLabel, charset).intern(), certificate);
                        return false;
                    }
                }
                // Load failures and mismatches without a first certificate also end here with
                // false.
                return false;
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null instead of throwing when the package name or PackageManager is missing or the
     * package is not found, so callers treat null as no data.
     */
    public final PackageInfo getPackageInfo(Context context, int flags) {
        String packageName = context.getPackageName();
        if (packageName == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when every entry of list is one of ThreatInfo's certificate hashes; duplicates are fine
     * and an empty list gives true.
     */
    public final boolean hasAllEntries(List<String> list) {
        String[] certificateHashes = threatInfo.getCertificateHashes();
        return ArraysKt.asList(certificateHashes).containsAll(list);
    }

    /**
     * True as soon as one entry is an expected hash; an empty list gives false.
     * getCertificateHashes is called again for each entry.
     */
    public final boolean containsAnyEntry(List<String> list) {
        if (list instanceof Collection && list.isEmpty()) {
            return false;
        }
        for (String entry : list) {
            String[] certificateHashes = threatInfo.getCertificateHashes();
            if (ArraysKt.contains(certificateHashes, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the APK path to native method n and turns a valid reply into an int. The request is
     * framed: payload bytes, then a checksum byte equal to seed XORed with every payload byte,
     * then each byte XORed with mask; seed and mask are random bytes drawn per call. With payload
     * {0x01, 0x02}, seed 0x10 and mask 0xFF the checksum is 0x13 and the request is {0xFE, 0xFD,
     * 0xEC}.
     */
    public static final Integer getBuildHash(SignatureVerifier signatureVerifier, Context context) {
        Random randomSource = Random.Default;
        byte seed = ArraysKt.first(randomSource.nextBytes(1));
        byte mask = ArraysKt.first(randomSource.nextBytes(1));
        BNatives natives = BNatives.a;
        String packageResourcePath = context.getPackageResourcePath();
        int index = 0;
        ArrayList list;
        // Without a resource path the base class's zeroMarker bytes are framed in place of the
        // path.
        if (packageResourcePath == null) {
            byte[] fallback = signatureVerifier.zeroMarker;
            int length = fallback.length;
            byte checksum = seed;
            for (int i = 0; i < length; i++) {
                checksum ^= fallback[i];
            }
            // ArraysKt.plus returns a new array one byte longer with the checksum at the end.
            byte[] framed = ArraysKt.plus(fallback, checksum);
            int size = framed.length;
            list = new ArrayList<>(size);
            int count = framed.length;
            for (int i = 0; i < count; i++) {
                list.add(Byte.valueOf((byte) (framed[i] ^ mask)));
            }
        } else {
            byte[] payload = StringsKt.encodeToByteArray(packageResourcePath);
            int length = payload.length;
            byte checksum = seed;
            for (int i = 0; i < length; i++) {
                checksum ^= payload[i];
            }
            byte[] framed = ArraysKt.plus(payload, checksum);
            int size = framed.length;
            list = new ArrayList<>(size);
            int count = framed.length;
            for (int i = 0; i < count; i++) {
                list.add(Byte.valueOf((byte) (framed[i] ^ mask)));
            }
        }
        byte[] response = natives.n(CollectionsKt.toByteArray(list), seed, mask);
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        byte[] result;
        if (response == null) {
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            signatureVerifier.addResult(label, new String(messageBytes, charset).intern());
            result = null;
        } else {
            // The reply is unmasked byte by byte; its last byte is the checksum and the rest is
            // the payload. An empty reply makes CollectionsKt.last throw NoSuchElementException.
            int length = response.length;
            ArrayList decoded = new ArrayList<>(length);
            int count = response.length;
            for (int i = 0; i < count; i++) {
                decoded.add(Byte.valueOf((byte) (response[i] ^ mask)));
            }
            result = CollectionsKt.toByteArray(CollectionsKt.dropLast(decoded, 1));
            // The last byte of the native reply is a checksum over the payload.
            byte expected = ((Number) CollectionsKt.last(decoded)).byteValue();
            // seed is reused as the running checksum over the payload; for a one-byte reply the
            // payload is empty and the checksum must equal seed itself.
            if (response.length != 1) {
                int resultLength = result.length;
                for (; index < resultLength; index++) {
                    seed ^= result[index];
                }
            }
            // Rejects in order: a wrong checksum, a payload equal to oneMarker, a payload equal to
            // failMarker, each recorded under label; a payload equal to zeroMarker gives null
            // without a record.
            if (expected != seed) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                signatureVerifier.addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, signatureVerifier.oneMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                signatureVerifier.addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, signatureVerifier.failMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                signatureVerifier.addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, signatureVerifier.zeroMarker)) {
                result = null;
            }
        }
        if (result == null) {
            return null;
        }
        // Only a four-byte payload is accepted; any other length is recorded and yields null.
        if (result.length != 4) {
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            signatureVerifier.addResult(label, new String(messageBytes, charset).intern());
            return null;
        }
        // BigInteger reads the bytes as big-endian two's complement: {0x00, 0x00, 0x01, 0x00}
        // gives 256 and {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
        return new BigInteger(result).intValue();
    }

    /**
     * Static entry point delegating to the shared hasher; see SignatureHasher.hashCertificate for
     * the cases that give null.
     */
    public static final String hashCertificate(Function0 producer) throws CertificateEncodingException {
        return hasher.hashCertificate(producer);
    }

    /**
     * Returns true only when the signature's Base64 digest is one of ThreatInfo's hashes, and then
     * records nothing. Every other path returns false after recording the hash, or a description
     * of the hashing error, plus the parsed X.509 certificate when parsing succeeds and the parse
     * error when it does not.
     */
    public final boolean isSignatureTrusted(Signature signature) {
        Object hashResult = hasher.hashSignature_impl(signature);
        Throwable e = hashResult instanceof Result.Failure ? ((Result.Failure) hashResult).exception : null;
        boolean trusted = false;
        Throwable parseError;
        String errorLabel;
        if (e == null) {
            String hash = (String) hashResult;
            String[] certificateHashes = threatInfo.getCertificateHashes();
            // Linear scan with null-tolerant equality that stops at the first match.
            for (String key : certificateHashes) {
                if (Intrinsics.areEqual(key, hash)) {
                    trusted = true;
                    break;
                }
            }
            if (trusted) {
                return trusted;
            }
            byte[] hashLabel = {};
            decode(hashLabel, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addCheck(new String(hashLabel, charset).intern(), hash);
            // Parsing is attempted only for the report; its outcome never changes the result.
            Object parsed = parseCertificate(signature);
            if (!(parsed instanceof Result.Failure)) {
                X509Certificate certificate = (X509Certificate) parsed;
                byte[] certificateLabel = {};
                decode(certificateLabel, new byte[]{});
                addCertificate(new String(certificateLabel, charset).intern(), certificate);
            }
            parseError = parsed instanceof Result.Failure ? ((Result.Failure) parsed).exception : null;
            if (parseError == null) {
                // trusted is false here, because the matching case already returned.
                return trusted;
            }
            byte[] errorBytes = {};
            decode(errorBytes, new byte[]{});
            errorLabel = new String(errorBytes, charset);
        } else {
            byte[] hashLabel = {};
            decode(hashLabel, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addCheck(new String(hashLabel, charset).intern(), describeError(e));
            Object parsed = parseCertificate(signature);
            if (!(parsed instanceof Result.Failure)) {
                X509Certificate certificate = (X509Certificate) parsed;
                byte[] certificateLabel = {};
                decode(certificateLabel, new byte[]{});
                addCertificate(new String(certificateLabel, charset).intern(), certificate);
            }
            parseError = parsed instanceof Result.Failure ? ((Result.Failure) parsed).exception : null;
            if (parseError == null) {
                return false;
            }
            byte[] errorBytes = {};
            decode(errorBytes, new byte[]{});
            errorLabel = new String(errorBytes, charset);
        }
        addCheck(errorLabel.intern(), describeError(parseError));
        return trusted;
    }

    /**
     * Reads the legacy signatures array via GET_SIGNATURES; a missing package or a null array
     * gives an empty list, never null.
     */
    public final List<Signature> getSignatures(Context context) {
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo != null) {
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null) {
                return ArraysKt.toList(signatures);
            }
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Parses the signature bytes as a certificate of the decoded type and returns the
     * X509Certificate, or a Result failure wrapping DetectionException.Failure with the cause.
     * Exceptions from getInstance, generateCertificate or the cast are caught; an Error thrown by
     * generateCertificate is not and reaches the caller.
     */
    public final Object parseCertificate(Signature signature) {
        Exception error;
        parsing: {
            Charset charset;
            CertificateFactory certificateFactory;
            ByteArrayInputStream stream;
            try {
                byte[] typeBytes = {};
                decode(typeBytes, new byte[]{});
                charset = StandardCharsets.UTF_8;
                certificateFactory = CertificateFactory.getInstance(new String(typeBytes, charset).intern());
                byte[] byteArray = signature.toByteArray();
                stream = new ByteArrayInputStream(byteArray);
            } catch (Exception e) {
                error = e;
                break parsing;
            }
            X509Certificate certificate;
            try {
                certificate = (X509Certificate) certificateFactory.generateCertificate(stream);
            } catch (Throwable thrown) {
                // closeFinally closes the stream and attaches any close error to thrown as
                // suppressed, then the original error is rethrown into the Exception handler.
                try {
                    throw thrown;
                } catch (Throwable rethrown) {
                    try {
                        CloseableKt.closeFinally(stream, thrown);
                        throw rethrown;
                    } catch (Exception e) {
                        error = e;
                        break parsing;
                    }
                }
            }
            // On success the stream is closed before returning; a close failure turns the result
            // into a failure.
            try {
                stream.close();
                return certificate;
            } catch (Exception e) {
                error = e;
            }
        }
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        return ResultKt.createFailure(new DetectionException.Failure(label, error));
    }

    /**
     * Runs the checks in a fixed order and packs the outcomes into a CheckResult. Developer
     * options and signature results are stored as bits in flags as soon as each is known, before
     * the later checks run.
     */
    public static final CheckResult collectDetections(SignatureVerifier signatureVerifier, Context context) {
        boolean developerOptionsEnabled = signatureVerifier.isDeveloperOptionsEnabled(context);
        signatureVerifier.flags.updateFlag(FlagTable.BitPosition.DEVELOPER_OPTIONS, developerOptionsEnabled);
        boolean checkSignatures = signatureVerifier.checkSignatures(context);
        signatureVerifier.flags.updateFlag(FlagTable.BitPosition.SIGNATURES, checkSignatures);
        boolean packageNameMismatch = signatureVerifier.checkPackageName(context);
        boolean flagged = false;
        // checkSignatures and checkPackageName return true on a problem, so the first CheckResult
        // argument is true only when both passed.
        boolean anyIssue = packageNameMismatch || checkSignatures;
        // verifyInstaller and verifySignatureCert return true when they report something, and the
        // && stops after the first true, so verifySignatureCert runs only when verifyInstaller
        // returned false. checkCertificates runs only when both returned false, and its false also
        // sets flagged.
        if (!signatureVerifier.verifyInstaller(context) && !signatureVerifier.verifySignatureCert(context)) {
            signatureVerifier.securityConfig.getClass();
            if (!signatureVerifier.checkCertificates(context)) {
                flagged = true;
            }
        } else {
            flagged = true;
        }
        // Run last and passed through unchanged; unlike the other checks, true here means the
        // install's signers matched.
        boolean trustedInstall = signatureVerifier.isSignatureTrustedInstall(context);
        return new CheckResult(!anyIssue, !flagged, trustedInstall);
    }

    /**
     * Hashes each signature in order and returns the list of Base64 strings, or the first failure
     * as a Result failure; later signatures are not hashed once one fails.
     */
    public final Object hashSignatures(List<? extends Signature> signatures) {
        ArrayList hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(signatures, 10));
        for (Signature signature : signatures) {
            Object hashResult = hasher.hashSignature_impl(signature);
            Throwable e = hashResult instanceof Result.Failure ? ((Result.Failure) hashResult).exception : null;
            if (e == null) {
                hashes.add((String) hashResult);
                continue;
            }
            return ResultKt.createFailure(e);
        }
        return hashes;
    }

    /**
     * Records the hash list and the parsed certificates under labels suffixed with source. A
     * signature that fails to parse is recorded with its error and left out of the certificate
     * list, so the two recorded lists can differ in length.
     */
    public final void logSignatures(String source, List<? extends Signature> signatures, List<String> hashedSignatures) {
        byte[] hashesLabel = {};
        decode(hashesLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        addStringListResult(new String(hashesLabel, charset).intern() + source, hashedSignatures);
        ArrayList certificates = new ArrayList<>();
        Iterator<? extends Signature> iterator = signatures.iterator();
        while (iterator.hasNext()) {
            Object parsed = parseCertificate(iterator.next());
            Throwable e = parsed instanceof Result.Failure ? ((Result.Failure) parsed).exception : null;
            if (e != null) {
                byte[] errorLabel = {};
                decode(errorLabel, new byte[]{});
                addResult(new String(errorLabel, charset).intern(), describeError(e));
                parsed = null;
            }
            X509Certificate certificate = (X509Certificate) parsed;
            if (certificate != null) {
                certificates.add(certificate);
            }
        }
        byte[] certificatesLabel = {};
        decode(certificatesLabel, new byte[]{});
        addCertificates(new String(certificatesLabel, charset).intern() + source, certificates);
    }

    /**
     * Records a failed result and returns result unchanged, so calls can be chained. A Rejection
     * is recorded under the caller's source label with its detail, a Failure under a fixed label
     * with its detail, any other Throwable under a fixed label and message; a success records
     * nothing.
     */
    public final <T> Object logResult(Object result, String source) {
        Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (e != null) {
            if (e instanceof DetectionException) {
                DetectionException detectionException = (DetectionException) e;
                if (detectionException instanceof DetectionException.Rejection) {
                    addCheck(source, ((DetectionException.Rejection) e).detail);
                    return result;
                }
                // Any DetectionException subtype other than Rejection and Failure throws
                // NoWhenBranchMatchedException.
                if (!(detectionException instanceof DetectionException.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }
                DetectionException.Failure failure = (DetectionException.Failure) e;
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                addCheck(new String(labelBytes, charset).intern(), failure.detail);
                return result;
            }
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String label = new String(labelBytes, charset).intern();
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            addCheck(label, new String(messageBytes, charset).intern());
        }
        return result;
    }

    /**
     * DetectionException supplies its own description; for any other Throwable a fixed message is
     * returned and the exception's own message is not used.
     */
    public final String describeError(Throwable error) {
        if (error instanceof DetectionException) {
            return ((DetectionException) error).describe();
        }
        byte[] messageBytes = {};
        decode(messageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return new String(messageBytes, charset).intern();
    }

    /**
     * Checks a signer list against the expected hashes: with containsAll every hash must match,
     * otherwise one match suffices. An empty list records fallbackValue and fails; a hashing
     * failure records its description and fails; a mismatch logs hashes and certificates with
     * source and fails.
     */
    public final boolean verifySignatures(List<? extends Signature> signatures, String source, boolean containsAll, String fallbackValue) {
        if (signatures.isEmpty()) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addResult(new String(labelBytes, charset).intern(), fallbackValue);
            return false;
        }
        Object hashResult = hashSignatures(signatures);
        Throwable e = hashResult instanceof Result.Failure ? ((Result.Failure) hashResult).exception : null;
        if (e == null) {
            List list = (List) hashResult;
            if (containsAll ? !hasAllEntries(list) : !containsAnyEntry(list)) {
                logSignatures(source, signatures, list);
                return false;
            }
            return true;
        }
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        addResult(new String(labelBytes, charset).intern(), describeError(e));
        return false;
    }

    /**
     * Returns false on API 26 and above without reading anything. Below that it reads a Secure
     * setting whose name is decoded here, treating only the value 1 as enabled; getInt with a
     * default gives 0 when the setting is absent, and any exception also yields false.
     */
    public final boolean isDeveloperOptionsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            byte[] settingBytes = {};
            decode(settingBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (Settings.Secure.getInt(contentResolver, new String(settingBytes, charset).intern(), 0) == 1) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Touches securityConfig, which throws NullPointerException if it is null, and otherwise
     * returns false.
     */
    public final boolean checkEnvironment() {
        this.securityConfig.getClass();
        return false;
    }

    /**
     * Path for devices below API 28: every signature in the legacy array must be an expected hash,
     * with an empty source suffix.
     */
    public final boolean checkLegacySignatures(Context context) {
        List<Signature> signatures = getSignatures(context);
        byte[] fallbackBytes = {};
        decode(fallbackBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return verifySignatures(signatures, "", true, new String(fallbackBytes, charset).intern());
    }

    /**
     * Returns true, the problem case, when the package name is not among ThreatInfo's names. A
     * null name is replaced by decoded fallback text before comparing, but the recorded value is
     * getPackageName() itself, which may be null.
     */
    public final boolean checkPackageName(Context context) {
        String packageName = context.getPackageName();
        if (packageName == null) {
            byte[] fallbackBytes = {};
            decode(fallbackBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            packageName = new String(fallbackBytes, charset).intern();
        }
        String[] packageNames = this.threatInfo.getPackageNames();
        for (String value : packageNames) {
            if (Intrinsics.areEqual(value, packageName)) {
                return false;
            }
        }
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        String currentPackageName = context.getPackageName();
        addCheck(label, currentPackageName);
        return true;
    }

    /**
     * Uses SigningInfo from API 28. With several signers, all of getApkContentsSigners must be
     * expected; with one signer, any entry of getSigningCertificateHistory may match, so a rotated
     * key passes while an older certificate in its history is listed. A missing package or
     * SigningInfo is recorded and fails.
     */
    public final boolean checkSigningHistory(Context context) {
        PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SIGNING_CERTIFICATES);
        if (packageInfo != null) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                boolean hasMultipleSigners = signingInfo.hasMultipleSigners();
                List emptyList = CollectionsKt.emptyList();
                List list = null;
                if (hasMultipleSigners) {
                    Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
                    if (apkContentsSigners != null) {
                        list = ArraysKt.toList(apkContentsSigners);
                    }
                    // A null signer array becomes the empty list, which verifySignatures treats as
                    // a failure with the fallback text.
                    List signers = list != null ? list : emptyList;
                    byte[] sourceBytes = {99};
                    decode(sourceBytes, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    String source = new String(sourceBytes, charset).intern();
                    byte[] fallbackBytes = {};
                    decode(fallbackBytes, new byte[]{});
                    return verifySignatures(signers, source, true, new String(fallbackBytes, charset).intern());
                }
                Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
                if (signingCertificateHistory != null) {
                    list = ArraysKt.toList(signingCertificateHistory);
                }
                List signers = list != null ? list : emptyList;
                byte[] sourceBytes = {6};
                decode(sourceBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String source = new String(sourceBytes, charset).intern();
                byte[] fallbackBytes = {};
                decode(fallbackBytes, new byte[]{});
                return verifySignatures(signers, source, false, new String(fallbackBytes, charset).intern());
            }
        }
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        byte[] messageBytes = {};
        decode(messageBytes, new byte[]{});
        addResult(label, new String(messageBytes, charset).intern());
        return false;
    }

    /**
     * SigningInfo exists from API 28 (P); older devices fall back to the legacy signatures array.
     */
    public final boolean isSignatureTrustedInstall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return checkSigningHistory(context);
        }
        return checkLegacySignatures(context);
    }

    /**
     * Asks native method h, given the expected package names, for a reply and returns true when a
     * valid one carries a payload. Each name is followed by a comma, so names a and b become the
     * text a,b, which is then framed and masked as in getBuildHash.
     */
    public final boolean verifyInstaller(Context context) {
        Random randomSource = Random.Default;
        byte seed = ArraysKt.first(randomSource.nextBytes(1));
        byte mask = ArraysKt.first(randomSource.nextBytes(1));
        BNatives natives = BNatives.a;
        String[] packageNames = this.threatInfo.getPackageNames();
        StringBuilder sb = new StringBuilder();
        for (String str : packageNames) {
            sb.append(str);
            sb.append(',');
        }
        String joined = sb.toString();
        byte[] payload = StringsKt.encodeToByteArray(joined);
        int length = payload.length;
        byte checksum = seed;
        for (int i = 0; i < length; i++) {
            checksum ^= payload[i];
        }
        byte[] framed = ArraysKt.plus(payload, checksum);
        int size = framed.length;
        ArrayList list = new ArrayList<>(size);
        for (byte b : framed) {
            list.add(Byte.valueOf((byte) (b ^ mask)));
        }
        byte[] response = natives.h(context, CollectionsKt.toByteArray(list), seed, mask);
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        String installer = null;
        byte[] result;
        // A missing reply is recorded and leads to a false result.
        if (response == null) {
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            addResult(label, new String(messageBytes, charset).intern());
            result = null;
        } else {
            ArrayList decoded = new ArrayList<>(response.length);
            for (byte b : response) {
                decoded.add(Byte.valueOf((byte) (b ^ mask)));
            }
            result = CollectionsKt.toByteArray(CollectionsKt.dropLast(decoded, 1));
            // The last byte of the native reply is a checksum over the payload.
            byte expected = ((Number) CollectionsKt.last(decoded)).byteValue();
            // As in getBuildHash, seed becomes the running XOR of the payload and must equal the
            // last byte of the reply.
            if (response.length != 1) {
                int resultLength = result.length;
                for (int i = 0; i < resultLength; i++) {
                    seed ^= result[i];
                }
            }
            // Checksum mismatch, oneMarker and failMarker are recorded as errors and zeroMarker
            // gives null silently; each of these leads to false.
            if (expected != seed) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, oneMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, this.failMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, zeroMarker)) {
                result = null;
            }
        }
        // new String never returns null, so installer is null only when no valid payload arrived;
        // the payload is read as UTF-8.
        if (result != null) {
            Charset utf8 = Charsets.UTF_8;
            installer = new String(result, utf8);
        }
        if (installer == null) {
            return false;
        }
        // A valid payload is recorded under its label and makes the method return true.
        byte[] installerLabel = {};
        decode(installerLabel, new byte[]{});
        addCheck(new String(installerLabel, charset).intern(), installer);
        return true;
    }

    /**
     * Sends the expected certificate hashes to native method j, framed and masked as in
     * verifyInstaller. A valid reply payload is treated as certificate bytes: its digest is
     * Base64-encoded and recorded, the bytes are parsed as an X.509 certificate for the report
     * when possible, and the method returns true. No reply, an error marker, zeroMarker or a
     * digest failure gives false.
     */
    public final boolean verifySignatureCert(Context context) {
        Random randomSource = Random.Default;
        byte seed = ArraysKt.first(randomSource.nextBytes(1));
        byte mask = ArraysKt.first(randomSource.nextBytes(1));
        BNatives natives = BNatives.a;
        String[] certificateHashes = threatInfo.getCertificateHashes();
        StringBuilder builder = new StringBuilder();
        for (String key : certificateHashes) {
            builder.append(key);
            builder.append(',');
        }
        String joined = builder.toString();
        byte[] payload = StringsKt.encodeToByteArray(joined);
        int length = payload.length;
        byte checksum = seed;
        for (int i = 0; i < length; i++) {
            checksum ^= payload[i];
        }
        byte[] framed = ArraysKt.plus(payload, checksum);
        int size = framed.length;
        ArrayList list = new ArrayList<>(size);
        for (byte b : framed) {
            list.add(Byte.valueOf((byte) (b ^ mask)));
        }
        byte[] response = natives.j(context, CollectionsKt.toByteArray(list), seed, mask);
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        Pair pair = null;
        byte[] result;
        if (response == null) {
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            addResult(label, new String(messageBytes, charset).intern());
            result = null;
        } else {
            ArrayList decoded = new ArrayList<>(response.length);
            for (byte b : response) {
                decoded.add(Byte.valueOf((byte) (b ^ mask)));
            }
            result = CollectionsKt.toByteArray(CollectionsKt.dropLast(decoded, 1));
            // The last byte of the native reply is a checksum over the payload.
            byte expected = ((Number) CollectionsKt.last(decoded)).byteValue();
            if (response.length != 1) {
                int resultLength = result.length;
                for (int i = 0; i < resultLength; i++) {
                    seed ^= result[i];
                }
            }
            if (expected != seed) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, oneMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, this.failMarker)) {
                byte[] messageBytes = {};
                decode(messageBytes, new byte[]{});
                addResult(label, new String(messageBytes, charset).intern());
                result = null;
            } else if (Arrays.equals(result, zeroMarker)) {
                result = null;
            }
        }
        // A digest failure leaves pair null; a parse failure still produces a pair with a null
        // certificate, so the hash is reported either way.
        certificateCheck: {
            if (result != null) {
                Charset digestCharset;
                String hash;
                try {
                    byte[] algorithmBytes = {};
                    decode(algorithmBytes, new byte[]{});
                    // digestCharset is assigned inside the try, and the parsing block below reuses
                    // it for the certificate type name.
                    digestCharset = StandardCharsets.UTF_8;
                    MessageDigest messageDigest = MessageDigest.getInstance(new String(algorithmBytes, digestCharset).intern());
                    byte[] digest = messageDigest.digest(result);
                    hash = Base64.encodeToString(digest, Base64.NO_WRAP);
                } catch (Exception e) {
                    break certificateCheck;
                }
                parsing: {
                    ByteArrayInputStream stream;
                    Exception error;
                    try {
                        stream = new ByteArrayInputStream(result);
                    } catch (Exception e) {
                        error = e;
                        break parsing;
                    }
                    X509Certificate certificate;
                    try {
                        byte[] typeBytes = {};
                        decode(typeBytes, new byte[]{});
                        CertificateFactory certificateFactory = CertificateFactory.getInstance(new String(typeBytes, digestCharset).intern());
                        certificate = (X509Certificate) certificateFactory.generateCertificate(stream);
                    } catch (Throwable thrown) {
                        try {
                            throw thrown;
                        } catch (Throwable rethrown) {
                            try {
                                CloseableKt.closeFinally(stream, thrown);
                                throw rethrown;
                            } catch (Exception e) {
                                error = e;
                                break parsing;
                            }
                        }
                    }
                    try {
                        stream.close();
                        pair = new Pair(hash, certificate);
                        break certificateCheck;
                    } catch (Exception e) {
                        error = e;
                    }
                }
                // Reached when the stream, the factory or parsing failed: the hash is kept without
                // a certificate.
                pair = new Pair(hash, null);
            }
        }
        if (pair == null) {
            return false;
        }
        // pair exists only with a computed Base64 hash as its first element.
        String hash = (String) pair.getFirst();
        byte[] hashLabel = {};
        decode(hashLabel, new byte[]{});
        addCheck(new String(hashLabel, charset).intern(), hash);
        X509Certificate certificate = (X509Certificate) pair.getSecond();
        if (certificate != null) {
            byte[] certificateLabel = {};
            decode(certificateLabel, new byte[]{});
            addCertificate(new String(certificateLabel, charset).intern(), certificate);
        }
        return true;
    }

    /**
     * Returns true, the problem case, unless exactly one legacy signature is present and matches.
     * No signatures and more than one signature are each recorded with their own label and detail.
     */
    public final boolean checkSignatures(Context context) {
        List<Signature> signatures = getSignatures(context);
        int size = signatures.size();
        String label;
        String detail;
        if (size != 0) {
            if (size == 1) {
                // isSignatureTrusted records its own details, so nothing more is added here.
                return !isSignatureTrusted(signatures.get(0));
            }
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            detail = new String(detailBytes, charset).intern();
        } else {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            detail = new String(detailBytes, charset).intern();
        }
        addCheck(label, detail);
        return true;
    }

    /**
     * Entry point from the base class; all work happens in runChecks.
     */
    @Override
    public void initialize(Context context) {
        runChecks(context);
    }

    public final void runChecks(Context context) {
        // runTimed runs a DetectorTask for this verifier created with argument 1, and its outcome
        // is passed to reportEvent.
        reportEvent(runTimed(new DetectorTask(this, context, 1)));
    }

    // Decodes the data buffer in place with the key bytes.
    private static void decode(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        byte[] source = data;
        byte[] keyBytes = null;
        // state drives the loop as in SignatureHasher.decode: each pass turns state into a switch
        // key, a preset state applies to cases that set none, and only the returning case ends the
        // loop.
        int state = -1003175592;
        int remainder = 0;
        int tail = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int folded = -1171264002 - (mixed & 2 | -130029571 - mixed);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                // Tail setup: reads a key byte near the end of the full words and copies remainder
                // into tail; the NaN comparison is false, so flag stays 1.
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[OffsetMath.compute(0, length & 2 | MaskMath.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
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
                // Setup: (length & ~rem) - (~length & rem) equals length - rem, the byte count
                // covered by full words; flag drops to 0 when it is 0, as for length 2. The other
                // cases read buffer and keyBytes, which are bound only here.
                case -1486048729:
                    {
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        // (length | negTail) * 2 - (length ^ negTail) equals length - tail, so
                        // with length 6 and tail 2 the key byte at index 4 is updated.
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte b1 = keyBytes[index];
                        int size = buffer.length;
                        byte b2 = keyBytes[(negTail | size) - (~negTail & 0x45569591 & size) + ((0x45569591 | negTail) & size)];
                        // (b2 ^ ~b1) equals -(b1 ^ b2) - 1, and adding 2 * (b2 | b1) and 1 gives
                        // b1 + b2, so the caller's key array is changed in place.
                        keyBytes[index] = (byte) ((byte) ((byte) (b2 ^ ~b1) + (byte) ((byte) 2 * (byte) (b2 | b1))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                // Full-word step: reads the key and buffer bytes from offset to offset + 3 into
                // two ints, XORs them, and writes the four result bytes back into buffer.
                case 256719606:
                    {
                        // For offset a multiple of four these index expressions give offset + 3,
                        // offset + 2 and offset + 1; offset 8 gives 11, 10 and 9.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int idx2 = offsetPlusTwo - (offset & 2);
                        int key2 = keyBytes[idx2] & 0xff;
                        int keyMid = key2 * (~key2 & 0x10000);
                        int keyUpper = MixMath.compute(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int idx1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int key1 = keyBytes[idx1] & 0xff;
                        int keyLow = key1 * (~key1 & 0x100);
                        int keyLower = keyLow - 1 - (~keyUpper | keyLow);
                        int key0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((key0 | (~keyLower | 0xd2faa664)) - (keyLower & 0xd2faa664 | key0));
                        byte dataByte3 = (byte) buffer[idx3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int data2 = buffer[idx2] & 0xff;
                        int dataMid = data2 * (~data2 & 0x10000);
                        int data1 = buffer[idx1] & 0xff;
                        int dataLow = data1 * (~data1 & 0x100);
                        int data0 = buffer[offset] & 0xff;
                        double keyValue = keyWord;
                        // The NaN comparison yields 1 and 1 >>> 31 is 0, so shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int partA = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int partB = (partA ^ ~dataMid) + (partA | dataMid) * 2 + 1;
                        int partC = (partB ^ data0) + (partB & data0) * 2;
                        int dataWord = (partC | dataLow) - (0x8249843b & ~dataLow & partC) + ((dataLow | 0x8249843b) & partC);
                        // CombineMath with 2 computes 2 * (a | b) - a - b, which equals a ^ b, so
                        // word is keyWord XOR dataWord.
                        int word = CombineMath.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        buffer[offset] = (byte) word;
                        buffer[idx1] = (byte) (word >>> 8);
                        buffer[idx2] = (byte) (word >>> 16);
                        buffer[idx3] = (byte) (word >>> 24);
                        // Advances offset by 4, since (x ^ 4) + (x & 4) * 2 equals x + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // limit is length + negRemainder, that is length - length % 4; for length
                        // 10 the step runs at offsets 0 and 4 and stops at 8.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // below is 1 only when remainder is 0; then the loop continues with the
                        // state preset before the switch, otherwise the switch is left and the
                        // state after it applies.
                        remainder = buffer.length % 4;
                        long position = remainder;
                        long one = 1;
                        int below = (position < one ? -1 : position == one ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int merged = posTail | length;
                        int size = buffer.length;
                        // (posTail ^ size) - (~size & posTail) * 2 equals size - tail, and the key
                        // index below equals count - tail, so the buffer byte and the key byte at
                        // the same position are combined; for length 7 and tail 3 that is index 4.
                        byte b1 = buffer[(posTail ^ size) - (~size & posTail) * 2];
                        int count = buffer.length;
                        byte b2 = keyBytes[(negTail | count) * 2 - (count ^ negTail)];
                        // The target index also works out to length - tail, because (a | b) + (a &
                        // b) equals a + b.
                        buffer[merged - posTail * 2 + (length ^ posTail ^ merged)] = (byte) ((byte) ~b2
                                + (byte) ((byte) 2 * (byte) (b2 | 1)) ^ b1 ^ 1);
                        // ~tail + tail * 2 equals tail - 1, counting down the trailing bytes.
                        remainder = ~tail + tail * 2;
                        long position = tail;
                        long two = 2;
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no checked exception has to be declared at the
        // call site; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // This file's own CombineMath: its compute differs from the package's.
    private static final class CombineMath {
        /**
         * Used by decode as compute(x | y, 2, x, y): 2 * (x | y) - x - y equals x ^ y; with x 5
         * and y 3 that is 14 - 8 = 6.
         */
        static int compute(int a, int b, int c, int d) {
            return a * b - c - d;
        }
    }

    // This file's own MaskMath: its compute differs from the package's.
    private static final class MaskMath {
        /**
         * With arguments (negTail, -4, 1, length) this gives length + 4 * negTail, that is length
         * - 4 * tail; c is ignored.
         */
        static int compute(int a, int b, int c, int d) {
            return d - a * b;
        }
    }

    // This file's own OffsetMath: its compute differs from the package's.
    private static final class OffsetMath {
        /**
         * Returns b - c; a and d are ignored.
         */
        static int compute(int a, int b, int c, int d) {
            return b - c;
        }
    }

    // This file's own SelectMath: its compute differs from the package's.
    private static final class SelectMath {
        /**
         * Called with (offset & 0xf821c5cc, offset, 1, offset & 0xf821c5cd); the masks differ only
         * in bit 0, so for even offset the result is offset + 1, for example 9 for 8.
         */
        static int compute(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
