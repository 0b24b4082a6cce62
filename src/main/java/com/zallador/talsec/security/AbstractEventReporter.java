/*
 * Collects detection evidence in two pending lists and sends them to a ThreatReporter in batches.
 * It also packs and unpacks single values in a masked format that ends in a one-byte XOR checksum.
 * Callers add entries with the add methods, then call flush, flushCopy or a flushEvidence variant;
 * each of these sends both lists together and then empties them. flushEvidenceIfChanged also keeps
 * the last batch it sent and drops a batch that matches it. Decoding and checksum failures are
 * logged back into the pending results. Null-check messages and logged texts are built at run time
 * by transformInPlace.
 */
package com.zallador.talsec.security;

import android.util.Base64;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.random.Random;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntRange;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.Pair;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Base for detection modules. Subclasses fill pendingChecks and pendingResults through the add
 * methods and decode their raw probe output with the decode methods, which log problems as result
 * entries under the caller's key.
 */
public abstract class AbstractEventReporter implements DetectionModule {
    /**
     * Built once in the static initializer from the output of transformInPlace. It is interned, so
     * every use shares one String instance.
     */
    public static final String EMPTY;
    /**
     * Created with the marker constructor; Companion holds no state.
     */
    public static final Companion COMPANION;

    /**
     * A check that returns a CheckResult. runTimedAction wraps it and writes the elapsed
     * milliseconds into that result.
     */
    public interface TimedAction { CheckResult run(); }

    /**
     * The combined batch (checks first, then results) that flushEvidenceIfChanged last decided to
     * send. It is null until that method first runs, and the first call always sends.
     */
    public List<ResultListener> lastFlushedEvidence;
    /**
     * Receives every batch. The constructor also takes the status map from it.
     */
    public final ThreatReporter reporter;
    /**
     * Taken from reporter.getStatusMap() when the object is built. recordTimedResult writes each
     * check outcome and its duration here.
     */
    public final CheckStatusMap statusMap;
    public final NoOpCallback timer = new NoOpCallback();

    /**
     * Filled by addCheck, addPendingStringList, addCertificate, addJsonObject and
     * addPackageSnapshots. Every flush path sends it and then clears it.
     */
    public final List<ResultListener> pendingChecks = new ArrayList();
    /**
     * Filled by addResult, addStringListResult, addInstalledPackages, addIntArray and
     * addCertificates, and by the decode methods when they log a problem. It is always flushed
     * together with pendingChecks.
     */
    public final List<ResultListener> pendingResults = new ArrayList();

    /**
     * A decoded payload equal to these five zero bytes means "no value". Decoders return null
     * without logging, and encodeString writes it for a null string.
     */
    public final byte[] zeroMarker = new byte[]{ 0, 0, 0, 0, 0 };
    /**
     * A decoded payload equal to five 0x01 bytes makes every decoder log a result entry and return
     * null.
     */
    public final byte[] oneMarker = new byte[]{ 1, 1, 1, 1, 1 };
    /**
     * Five bytes of -1 (0xFF), filled in by the constructor. A payload that decodes to it is
     * logged and treated as absent.
     */
    public final byte[] failMarker;

    static {
        // The message is produced by running transformInPlace over a buffer and reading that
        // buffer back as UTF-8.
        byte[] name = new byte[]{};
        transformInPlace(name, new byte[]{});
        EMPTY = new String(name, StandardCharsets.UTF_8).intern();
        COMPANION = new Companion(null);
    }

    /**
     * The reporter must be non-null. The status map it returns is checked for null as well, so a
     * failure there happens here rather than later in recordTimedResult.
     */
    public AbstractEventReporter(final ThreatReporter reporter) {
        byte[] key = new byte[]{};
        transformInPlace(key, new byte[]{});
        // Kotlin's checkNotNullParameter throws if reporter is null, using the freshly transformed
        // text as the parameter name.
        Intrinsics.checkNotNullParameter(reporter, new String(key, StandardCharsets.UTF_8).intern());
        this.reporter = reporter;
        CheckStatusMap registry = reporter.getStatusMap();
        byte[] key2 = new byte[]{};
        transformInPlace(key2, new byte[]{});
        Intrinsics.checkNotNullExpressionValue(registry, new String(key2, StandardCharsets.UTF_8).intern());
        this.statusMap = registry;
        // Each int 255 becomes the byte -1 when cast, so failMarker ends up as {-1, -1, -1, -1,
        // -1}, or 0xFF five times.
        int[] fill = {255, 255, 255, 255, 255};
        ArrayList bytes = new ArrayList(5);
        for (int index = 0; index < 5; index++) {
            bytes.add(Byte.valueOf((byte) fill[index]));
        }
        this.failMarker = CollectionsKt.toByteArray(bytes);
    }

    /**
     * Static accessors used by decodeCertificateInfo. They return the instance's own marker array,
     * not a copy.
     */
    public static final byte[] getOneMarker(final AbstractEventReporter owner) {
        return owner.oneMarker;
    }

    public static final byte[] getZeroMarker(final AbstractEventReporter owner) {
        return owner.zeroMarker;
    }

    public static final byte[] getFailMarker(final AbstractEventReporter owner) {
        return owner.failMarker;
    }

    /**
     * Static route to addResult, used by decodeCertificateInfo to log decoding problems.
     */
    public static final void reportResult(final AbstractEventReporter owner, final String key, final String report) {
        owner.addResult(key, report);
    }

    public final boolean matches(final Integer value) {
        return false;
    }

    /**
     * Same effect as addResult: the pair lands in pendingResults.
     */
    public final void putResult(final String key, final String report) {
        addResult(key, report);
    }

    /**
     * Checks key and then sends with secure set to false, which ends in flush(key).
     */
    public final void flushEvidence(final String key, final Integer value) {
        byte[] key1 = new byte[]{};
        transformInPlace(key1, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key1, StandardCharsets.UTF_8).intern());
        flushEvidence(key, value, false);
    }

    /**
     * Measures wall time with the monotonic nanoTime clock, converted to whole milliseconds at
     * both ends. For example, start 1000 and end 1042 store 42 through setTimestamp. The result
     * must be non-null, or setTimestamp throws.
     */
    public final CheckResult runTimedAction(final TimedAction action) {
        byte[] key3 = new byte[]{};
        transformInPlace(key3, new byte[]{});
        Intrinsics.checkNotNullParameter(action, new String(key3, StandardCharsets.UTF_8).intern());
        long start = System.nanoTime() / 1000000L;
        CheckResult result = action.run();
        long end = System.nanoTime() / 1000000L;
        result.setTimestamp(end - start);
        return result;
    }

    /**
     * Only null-checks both arguments. Either one being null throws; otherwise nothing changes.
     */
    public final void validatePair(final String key, final String value) {
        byte[] instrumentedKey4 = new byte[]{};
        transformInPlace(instrumentedKey4, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(instrumentedKey4, StandardCharsets.UTF_8).intern());
        byte[] instrumentedKey5 = new byte[]{};
        transformInPlace(instrumentedKey5, new byte[]{});
        Intrinsics.checkNotNullParameter(value, new String(instrumentedKey5, StandardCharsets.UTF_8).intern());
    }

    /**
     * Draws one byte from Kotlin's default Random. Such a byte can serve as a mask argument for
     * the encode and decode pairs.
     */
    public final byte nextSeedByte() {
        return ArraysKt.first(Random.Default.nextBytes(1));
    }

    /**
     * Sends only when at least one list has entries, so an empty batch never reaches the reporter.
     * The same list objects go to sendReport and are cleared as soon as it returns.
     */
    public final void flush(final String key) {
        if (pendingChecks.isEmpty()) {
            if (pendingResults.isEmpty()) {
                return;
            }
        }

        // The key groups both lists into one report.
        reporter.sendReport(key, pendingChecks, pendingResults);
        pendingChecks.clear();
        pendingResults.clear();
    }

    /**
     * Like flush, but queueReport gets fresh copies. Clearing the pending lists afterwards
     * therefore cannot empty what was queued.
     */
    public final void flushCopy(final String key) {
        byte[] key6 = new byte[]{};
        transformInPlace(key6, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key6, StandardCharsets.UTF_8).intern());
        if (pendingChecks.isEmpty()) {
            if (pendingResults.isEmpty()) {
                return;
            }
        }

        ArrayList copyChecks = new ArrayList();
        copyChecks.addAll(pendingChecks);

        ArrayList copyResults = new ArrayList();
        copyResults.addAll(pendingResults);

        reporter.queueReport(key, copyChecks, copyResults);
        pendingChecks.clear();
        pendingResults.clear();
    }

    /**
     * Sends the pending entries through flush(key); the key is null-checked first.
     */
    public final void flushEvidence(final String key, final Integer value, final boolean secure) {
        byte[] key2 = new byte[]{};
        transformInPlace(key2, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key2, StandardCharsets.UTF_8).intern());
        flush(key);
    }

    /**
     * Sends the pending entries only if they differ from the last batch sent. The snapshot lists
     * checks first, then results. Batches compare equal when they have the same size and
     * lastFlushedEvidence contains every snapshot element, so order is ignored. For example, a
     * last batch [A, B] and a pending [B, A] are equal, so the entries are dropped without
     * sending. The comparison uses each entry's equals method.
     */
    public final void flushEvidenceIfChanged(final String key, final Integer value, final boolean secure) {
        byte[] key7 = new byte[]{};
        transformInPlace(key7, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key7, StandardCharsets.UTF_8).intern());
        ArrayList snapshot = new ArrayList();
        snapshot.addAll(pendingChecks);
        snapshot.addAll(pendingResults);
        // First call: the snapshot becomes the baseline, and the batch is sent even if it is
        // empty, though flush itself then skips the empty case.
        if (lastFlushedEvidence == null) {
            ArrayList firstSnapshot = new ArrayList();
            firstSnapshot.addAll(snapshot);
            lastFlushedEvidence = firstSnapshot;
            flushEvidence(key, value, secure);
            return;
        }

        // Nothing new since the last snapshot: drop the pending entries.
        if (lastFlushedEvidence.size() == snapshot.size()) {
            if (lastFlushedEvidence != null && lastFlushedEvidence.containsAll(snapshot)) {
                // Both lists are emptied so that the repeated entries do not pile up for the next
                // call.
                pendingChecks.clear();
                pendingResults.clear();
                return;
            }
        }

        // The baseline is replaced before sending, so the next call compares against this batch.
        lastFlushedEvidence = snapshot;
        flushEvidence(key, value, secure);
    }

    /**
     * Wraps the pair in a KeyValuePair and appends it to pendingResults. Nothing is sent until a
     * flush method runs.
     */
    public final void addResult(final String key, final String report) {
        byte[] key8 = new byte[]{};
        transformInPlace(key8, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key8, StandardCharsets.UTF_8).intern());
        final byte[] value9 = new byte[]{};
        transformInPlace(value9, new byte[]{});
        Intrinsics.checkNotNullParameter(report, new String(value9, StandardCharsets.UTF_8).intern());
        KeyValuePair checkResultObject = new KeyValuePair(key, report);
        pendingResults.add(checkResultObject);
    }

    /**
     * Wraps key and list in a JsonStringList and appends it to pendingChecks. addStringListResult
     * builds the same kind of entry for pendingResults.
     */
    public final void addPendingStringList(final String key, final List<String> value) {
        byte[] key10 = new byte[]{};
        transformInPlace(key10, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key10, StandardCharsets.UTF_8).intern());
        final byte[] value11 = new byte[]{};
        transformInPlace(value11, new byte[]{});
        Intrinsics.checkNotNullParameter(value, new String(value11, StandardCharsets.UTF_8).intern());
        pendingChecks.add(new JsonStringList(key, value));
    }

    /**
     * Mirror of addPendingStringList that targets pendingResults instead.
     */
    public final void addStringListResult(final String key, final List<String> value) {
        byte[] key10 = new byte[]{};
        transformInPlace(key10, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key10, StandardCharsets.UTF_8).intern());
        final byte[] value11 = new byte[]{};
        transformInPlace(value11, new byte[]{});
        Intrinsics.checkNotNullParameter(value, new String(value11, StandardCharsets.UTF_8).intern());
        pendingResults.add(new JsonStringList(key, value));
    }

    /**
     * Stores the detail as a KeyValuePair in pendingChecks. addResult builds the same kind of
     * entry for pendingResults.
     */
    public final void addCheck(final String key, final String detail) {
        byte[] key12 = new byte[]{};
        transformInPlace(key12, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key12, StandardCharsets.UTF_8).intern());
        final byte[] value13 = new byte[]{};
        transformInPlace(value13, new byte[]{});
        Intrinsics.checkNotNullParameter(detail, new String(value13, StandardCharsets.UTF_8).intern());
        KeyValuePair checkResultObject = new KeyValuePair(key, detail);
        pendingChecks.add(checkResultObject);
    }

    /**
     * The whole package list becomes one InstalledPackagesJsonWriter entry in pendingResults.
     */
    public final void addInstalledPackages(final List<InstalledAppRecord> packages) {
        byte[] key14 = new byte[]{};
        transformInPlace(key14, new byte[]{});
        Intrinsics.checkNotNullParameter(packages, new String(key14, StandardCharsets.UTF_8).intern());
        pendingResults.add(new InstalledPackagesJsonWriter(packages));
    }

    /**
     * The array becomes one JsonIntArray entry in pendingResults, with no key.
     */
    public final void addIntArray(final int[] values) {
        byte[] key15 = new byte[]{};
        transformInPlace(key15, new byte[]{});
        Intrinsics.checkNotNullParameter(values, new String(key15, StandardCharsets.UTF_8).intern());
        pendingResults.add(new JsonIntArray(values));
    }

    /**
     * A single certificate goes to pendingChecks. addCertificates sends a certificate list to
     * pendingResults.
     */
    public final void addCertificate(final String key, final X509Certificate certificate) {
        byte[] key16 = new byte[]{};
        transformInPlace(key16, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key16, StandardCharsets.UTF_8).intern());
        final byte[] value17 = new byte[]{};
        transformInPlace(value17, new byte[]{});
        Intrinsics.checkNotNullParameter(certificate, new String(value17, StandardCharsets.UTF_8).intern());
        pendingChecks.add(new CertificateEntry(key, certificate));
    }

    /**
     * The list is handed to CertificateListEntry as a raw List.
     */
    public final void addCertificates(final String key, final List<? extends X509Certificate> certificates) {
        byte[] key18 = new byte[]{};
        transformInPlace(key18, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key18, StandardCharsets.UTF_8).intern());
        final byte[] value19 = new byte[]{};
        transformInPlace(value19, new byte[]{});
        Intrinsics.checkNotNullParameter(certificates, new String(value19, StandardCharsets.UTF_8).intern());
        pendingResults.add(new CertificateListEntry(key, (List) certificates));
    }

    /**
     * The JSONObject is wrapped in a JsonEntry under key in pendingChecks.
     */
    public final void addJsonObject(final String key, final JSONObject object) {
        byte[] key20 = new byte[]{};
        transformInPlace(key20, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key20, StandardCharsets.UTF_8).intern());
        final byte[] value21 = new byte[]{};
        transformInPlace(value21, new byte[]{});
        Intrinsics.checkNotNullParameter(object, new String(value21, StandardCharsets.UTF_8).intern());
        pendingChecks.add(new JsonEntry(key, object));
    }

    /**
     * Both arguments must be non-null. They are kept together in one JsonReportSerializer entry in
     * pendingChecks.
     */
    public final void addPackageSnapshots(final List<PackageSnapshot> evidence, final SuspiciousAppReportFormat format) {
        byte[] key22 = new byte[]{};
        transformInPlace(key22, new byte[]{});
        Intrinsics.checkNotNullParameter(evidence, new String(key22, StandardCharsets.UTF_8).intern());
        final byte[] value23 = new byte[]{};
        transformInPlace(value23, new byte[]{});
        Intrinsics.checkNotNullParameter(format, new String(value23, StandardCharsets.UTF_8).intern());
        pendingChecks.add(new JsonReportSerializer(evidence, format));
    }

    // Payload layout: bytes XOR-ed with mask2, the last one being a checksum seeded with mask1.
    public final Integer decodeInteger(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        // Returns null for every failure and logs an entry under key for each failure except the
        // zero marker. Only a four-byte body becomes an Integer.
        byte[] key24 = new byte[]{};
        transformInPlace(key24, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(key24, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        // A missing payload is logged and yields null without any further decoding.
        if (payload == null) {
            byte[] key26 = new byte[]{};
            transformInPlace(key26, new byte[]{});
            addResult(key, new String(key26, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            // Each payload byte is XOR-ed with mask2 and passed to ByteCollector.addAndAdvance,
            // whose return value becomes the next index.
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            // Everything except the last unmasked byte is the body. An empty payload has no last
            // element, so Kotlin's last throws NoSuchElementException.
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            // The last unmasked byte is the stored checksum.
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            // The expected checksum is mask1 XOR-ed with every body byte. For example, body 00 00
            // 00 2A with mask1 0x10 needs the checksum 0x3A. A one-byte payload has an empty body,
            // so the checksum must equal mask1.
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            // A mismatch means the payload or one of the masks is wrong. The failure is logged and
            // no value is returned.
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.oneMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.failMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.zeroMarker)) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }
        // Only a four-byte body is a valid int; for example, a checksummed five-byte body is
        // logged here and yields null.
        if (decoded.length != 4) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            return null;
        }
        // BigInteger reads the bytes as big-endian two's complement, matching the ByteBuffer order
        // used by encodeInt. For example, 00 00 01 00 gives 256 and FF FF FF FF gives -1.
        return new BigInteger(decoded).intValue();
    }

    /**
     * Uses the same unmasking, checksum and marker steps as decodeInteger. The body is then read
     * as UTF-8 with no length rule.
     */
    public final String decodeString(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.oneMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.failMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.zeroMarker)) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }
        // A one-byte payload with a valid checksum has an empty body and yields "" rather than
        // null.
        return new String(decoded, Charsets.UTF_8);
    }

    /**
     * Same checks as the other decoders, but each failure returns at once. The body comes back
     * unchanged.
     */
    public final byte[] decodeBytes(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            return null;
        }
        ArrayList bytes = new ArrayList(payload.length);
        for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
        }
        byte[] decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
        byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
        byte expected = mask1;
        if (payload.length != 1) {
            for (byte value : decoded) {
                expected ^= value;
            }
        }
        if (checksum != expected) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            return null;
        }
        if (Arrays.equals(decoded, this.oneMarker)) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            return null;
        }
        if (Arrays.equals(decoded, this.failMarker)) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            return null;
        }
        // Only the zero marker returns null silently; any other body is returned as is.
        return Arrays.equals(decoded, this.zeroMarker) ? null : decoded;
    }

    /**
     * Unpacks the body into ints of four big-endian bytes each, as written by encodeIntArray.
     */
    public final int[] decodeIntArray(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.oneMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.failMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.zeroMarker)) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }
        // Trailing bytes beyond a multiple of four are ignored. For example, a ten-byte body gives
        // two ints, and its last two bytes are dropped. A body shorter than four bytes gives an
        // empty array.
        int count = decoded.length / 4;
        int[] values = new int[count];
        for (int position = 0; position < count; position++) {
            int start = position * 4;
            IntRange indices = RangesKt.until(start, start + 4);
            Object chunk;
            if (indices.isEmpty()) {
                chunk = CollectionsKt.emptyList();
            } else {
                // Copies the four bytes from start to start + 3, one int's worth.
                chunk = ArraysKt.asList(ArraysKt.copyOfRange(decoded, indices.getFirst(), indices.getLast() + 1));
            }
            // Each chunk is read as a signed big-endian int, so 80 00 00 00 becomes
            // Integer.MIN_VALUE.
            values[position] = new BigInteger(CollectionsKt.toByteArray((List) chunk)).intValue();
        }
        return values;
    }

    /**
     * Accepts a one-byte body holding 0 or 1, as written by encodeBoolean.
     */
    public final Boolean decodeBoolean(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.oneMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.failMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.zeroMarker)) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }
        // The only clean case is a single byte that is 0 or 1; it returns false or true without
        // logging.
        if (decoded.length == 1) {
            byte flag = decoded[0];
            if (flag == 0 || flag == 1) {
                return decoded[0] == 1;
            }
        }
        // For any other body the problem is logged, yet the first byte still decides the answer.
        // For example, body [1, 1] gives true and body [2] gives false.
        byte[] message = new byte[]{};
        transformInPlace(message, new byte[]{});
        addResult(key, new String(message, StandardCharsets.UTF_8).intern());
        return decoded[0] == 1;
    }

    /**
     * Reverses encodeStringArray. The body is UTF-8 text with a comma after every element.
     */
    public final String[] decodeStringArray(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            addResult(key, new String(message, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.oneMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.failMarker)) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                addResult(key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, this.zeroMarker)) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }
        // Decoded with UTF-8, the same charset encodeStringArray's encodeToByteArray writes.
        String joined = new String(decoded, Charsets.UTF_8);
        // An empty body stands for an empty array, matching encodeStringArray on zero elements.
        if (joined.length() == 0) {
            return new String[0];
        }
        // Every element was written with a trailing ',', so the last split part is dropped.
        return CollectionsKt.dropLast(StringsKt.split(joined, new char[]{','}, false, 0), 1).toArray(new String[0]);
    }

    /**
     * Decodes a certificate body and returns a Base64 digest of the raw bytes together with the
     * parsed X509Certificate. A parse failure leaves the certificate null.
     */
    public final Pair<String, X509Certificate> decodeCertificateInfo(final byte[] payload, final byte mask1, final byte mask2, final String key) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        byte[] decoded;
        if (payload == null) {
            byte[] message = new byte[]{};
            transformInPlace(message, new byte[]{});
            reportResult(this, key, new String(message, StandardCharsets.UTF_8).intern());
            decoded = null;
        } else {
            ArrayList bytes = new ArrayList(payload.length);
            for (int index = 0; index < payload.length; index = ByteCollector.addAndAdvance((byte) (payload[index] ^ mask2), bytes, index, 1)) {
            }
            decoded = CollectionsKt.toByteArray(CollectionsKt.dropLast(bytes, 1));
            byte checksum = ((Number) CollectionsKt.last(bytes)).byteValue();
            byte expected = mask1;
            if (payload.length != 1) {
                for (byte value : decoded) {
                    expected ^= value;
                }
            }
            if (checksum != expected) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                reportResult(this, key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, getOneMarker(this))) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                reportResult(this, key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, getFailMarker(this))) {
                byte[] message = new byte[]{};
                transformInPlace(message, new byte[]{});
                reportResult(this, key, new String(message, StandardCharsets.UTF_8).intern());
                decoded = null;
            } else if (Arrays.equals(decoded, getZeroMarker(this))) {
                decoded = null;
            }
        }

        if (decoded == null) {
            return null;
        }

        // The digest algorithm name comes from transformInPlace. The hash covers the decoded body
        // exactly as received, before any parsing, and is Base64 encoded without line breaks.
        String shaEncoded;
        try {
            byte[] algorithm = new byte[]{};
            transformInPlace(algorithm, new byte[]{});
            MessageDigest digest = MessageDigest.getInstance(new String(algorithm, StandardCharsets.UTF_8).intern());
            byte[] digestName = new byte[]{};
            transformInPlace(digestName, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(digest, new String(digestName, StandardCharsets.UTF_8).intern());
            byte[] hash = digest.digest(decoded);
            byte[] hashName = new byte[]{};
            transformInPlace(hashName, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(hash, new String(hashName, StandardCharsets.UTF_8).intern());
            shaEncoded = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception exception) {
            return null;
        }

        try {
            // The certificate is parsed from the same decoded bytes. The stream is closed on
            // success, and closed through closeFinally before the failure is rethrown.
            ByteArrayInputStream stream = new ByteArrayInputStream(decoded);
            X509Certificate certificate;
            try {
                byte[] type = new byte[]{};
                transformInPlace(type, new byte[]{});
                // The certificate type passed to CertificateFactory also comes from
                // transformInPlace.
                CertificateFactory factory = CertificateFactory.getInstance(new String(type, StandardCharsets.UTF_8).intern());
                byte[] factoryName = new byte[]{};
                transformInPlace(factoryName, new byte[]{});
                Intrinsics.checkNotNullExpressionValue(factory, new String(factoryName, StandardCharsets.UTF_8).intern());
                Certificate generated = factory.generateCertificate(stream);
                byte[] castMessage = new byte[]{};
                transformInPlace(castMessage, new byte[]{});
                // Kotlin's checkNotNull throws if the factory returns null, and the catch below
                // turns that into a null certificate.
                Intrinsics.checkNotNull(generated, new String(castMessage, StandardCharsets.UTF_8).intern());
                certificate = (X509Certificate) generated;
            } catch (Throwable failure) {
                CloseableKt.closeFinally(stream, failure);
                throw failure;
            }
            stream.close();
            return new Pair<>(shaEncoded, certificate);
        } catch (Exception exception) {
            // The digest is still reported when the certificate cannot be parsed.
        }
        return new Pair<>(shaEncoded, null);
    }

    /**
     * Writes the int as four big-endian bytes plus a checksum (backKey XOR-ed with every byte),
     * then XORs all five with forwardKey. For example, value 1, backKey 0x05 and forwardKey 0x20
     * give 20 20 20 21 24, and decodeInteger with mask1 0x05 and mask2 0x20 turns that back into
     * 1.
     */
    public final byte[] encodeInt(final int value, final byte backKey, final byte forwardKey) {
        byte[] source = ByteBuffer.allocate(4).putInt(value).array();
        byte[] sourceName = new byte[]{};
        transformInPlace(sourceName, new byte[]{});
        Intrinsics.checkNotNullExpressionValue(source, new String(sourceName, StandardCharsets.UTF_8).intern());
        byte checksum = backKey;
        for (byte b : source) {
            checksum ^= b;
        }
        // The checksum byte is appended after the value bytes, matching where the decoders look
        // for it.
        byte[] output = ArraysKt.plus(source, checksum);
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * Produces two bytes: the flag (0 or 1), then flag XOR backKey, both XOR-ed with forwardKey.
     * For example, true with backKey 0 and forwardKey 0 gives 01 01.
     */
    public final byte[] encodeBoolean(final boolean value, final byte backKey, final byte forwardKey) {
        byte[] source = new byte[1];
        source[0] = value ? (byte) 1 : (byte) 0;
        byte[] output = ArraysKt.plus(source, (byte) (source[0] ^ backKey));
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * A null string is encoded as zeroMarker, so decodeString later returns null for it without
     * logging. Other strings are encoded as their UTF-8 bytes.
     */
    public final byte[] encodeString(final String value, final byte backKey, final byte forwardKey) {
        byte checksum = backKey;
        if (value == null) {
            // The checksum loop runs over the five zero bytes, so its value stays backKey.
            byte[] source = this.zeroMarker;
            for (byte b : source) {
                checksum ^= b;
            }
            byte[] output = ArraysKt.plus(source, checksum);
            ArrayList encoded = new ArrayList(output.length);
            for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
            }
            return CollectionsKt.toByteArray(encoded);
        }
        // Kotlin's encodeToByteArray writes UTF-8, which decodeString reads back.
        byte[] source = StringsKt.encodeToByteArray(value);
        for (byte b : source) {
            checksum ^= b;
        }
        byte[] output = ArraysKt.plus(source, checksum);
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * Same layout for raw bytes. An empty array becomes the one checksum byte, backKey XOR
     * forwardKey, which decodeBytes turns back into an empty array.
     */
    public final byte[] encodeBytes(final byte[] source, final byte backKey, final byte forwardKey) {
        byte[] sourceName = new byte[]{};
        transformInPlace(sourceName, new byte[]{});
        Intrinsics.checkNotNullParameter(source, new String(sourceName, StandardCharsets.UTF_8).intern());
        byte checksum = backKey;
        for (byte b : source) {
            checksum ^= b;
        }
        byte[] output = ArraysKt.plus(source, checksum);
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * Each int takes four big-endian bytes in order, so n ints give 4n bytes before the checksum.
     * An empty array leaves only the checksum byte.
     */
    public final byte[] encodeIntArray(final int[] values, final byte backKey, final byte forwardKey) {
        byte[] valuesName = new byte[]{};
        transformInPlace(valuesName, new byte[]{});
        Intrinsics.checkNotNullParameter(values, new String(valuesName, StandardCharsets.UTF_8).intern());
        int size = values.length * 4;
        byte[] source = new byte[size];
        for (int position = 0; position < values.length; position++) {
            byte[] chunk = ByteBuffer.allocate(4).putInt(values[position]).array();
            byte[] chunkName = new byte[]{};
            transformInPlace(chunkName, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(chunk, new String(chunkName, StandardCharsets.UTF_8).intern());
            for (int part = 0; part < 4; part++) {
                // Element i fills positions 4i to 4i + 3. For example, element 1 fills bytes 4 to
                // 7.
                source[position * 4 + part] = chunk[part];
            }
        }
        byte checksum = backKey;
        for (int position = 0; position < size; position++) {
            checksum ^= source[position];
        }
        byte[] output = ArraysKt.plus(source, checksum);
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * Each element is written followed by a comma. For example, {"a", "b"} becomes "a,b,".
     * decodeStringArray drops the final empty part, but an element that contains a comma comes
     * back split.
     */
    public final byte[] encodeStringArray(final String[] values, final byte backKey, final byte forwardKey) {
        byte[] valuesName = new byte[]{};
        transformInPlace(valuesName, new byte[]{});
        Intrinsics.checkNotNullParameter(values, new String(valuesName, StandardCharsets.UTF_8).intern());
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // StringBuilder writes a null element as the text "null".
            builder.append(value);
            builder.append(',');
        }
        String joined = builder.toString();
        byte[] joinedName = new byte[]{};
        transformInPlace(joinedName, new byte[]{});
        Intrinsics.checkNotNullExpressionValue(joined, new String(joinedName, StandardCharsets.UTF_8).intern());
        byte[] source = StringsKt.encodeToByteArray(joined);
        byte checksum = backKey;
        for (byte b : source) {
            checksum ^= b;
        }
        byte[] output = ArraysKt.plus(source, checksum);
        ArrayList encoded = new ArrayList(output.length);
        for (int index = 0; index < output.length; index = ByteCollector.addAndAdvance((byte) (output[index] ^ forwardKey), encoded, index, 1)) {
        }
        return CollectionsKt.toByteArray(encoded);
    }

    /**
     * Checks key and then compares and sends with secure set to false.
     */
    public final void flushEvidenceIfChanged(final String key, final Integer value) {
        byte[] keyName = new byte[]{};
        transformInPlace(keyName, new byte[]{});
        Intrinsics.checkNotNullParameter(key, new String(keyName, StandardCharsets.UTF_8).intern());
        flushEvidenceIfChanged(key, value, false);
    }

    /**
     * Same timing as runTimedAction, but for a Kotlin Function0. Its return value is cast to
     * CheckResult, so any other type throws ClassCastException.
     */
    public final CheckResult runTimed(final Function0 callback) {
        byte[] callbackName = new byte[]{};
        transformInPlace(callbackName, new byte[]{});
        Intrinsics.checkNotNullParameter(callback, new String(callbackName, StandardCharsets.UTF_8).intern());
        long start = System.nanoTime() / 1000000L;
        CheckResult result = (CheckResult) callback.invoke();
        result.setTimestamp(System.nanoTime() / 1000000L - start);
        return result;
    }

    /**
     * Records the outcome under correlationId, mapping isOk to CLEAN and anything else to FLAGGED.
     * It also stores the duration from the result's timestamp field, so this should run after
     * runTimed or runTimedAction has filled it.
     */
    public final void recordTimedResult(final String correlationId, final CheckResult result) {
        byte[] idName = new byte[]{};
        transformInPlace(idName, new byte[]{});
        Intrinsics.checkNotNullParameter(correlationId, new String(idName, StandardCharsets.UTF_8).intern());
        byte[] resultName = new byte[]{};
        transformInPlace(resultName, new byte[]{});
        Intrinsics.checkNotNullParameter(result, new String(resultName, StandardCharsets.UTF_8).intern());
        statusMap.updateOrCreate(correlationId, result.isOk() ? CacheEntry.Status.CLEAN : CacheEntry.Status.FLAGGED, result.getTimestamp());
    }

    public final void observeInvocation(final Function0 provider) {
    }

    // Transforms the buffer in place using the key bytes.
    private static void transformInPlace(byte[] data, byte[] keyBytes) {
        // Runs as a loop whose next branch is chosen from the integer state; each branch sets
        // state for the next pass. The method returns only from the branch that ends the loop.
        // Full four-byte words of data are mixed with key words first. The remaining data.length %
        // 4 bytes are then handled one at a time, and one branch also writes into keyBytes.
        byte[] source = data;
        byte[] key = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xbeb383ec | masked) - (shifted & 0xbeb383ec | masked));
            int selector = -1171264002 - (folded & 2 | -130029571 - folded);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negated = 0 - remainder;
                        // IndexMath.combine returns its second argument minus its third, so the
                        // first and last arguments have no effect on this index.
                        double probe = (byte) key[IndexMath.combine(0, length & 2 | OffsetMath.combine(negated, -4, 1, length), negated * 3, 1)];
                        // In Java every comparison with NaN is false, so the expression yields 1
                        // and flag stays 1.
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // adjusted is data.length % 4. Because (a & ~b) - (~a & b) equals a - b,
                        // the test checks whether data.length minus that remainder is at most
                        // zero. For example, a length of 3 gives 0, so there is no full word to
                        // process.
                        int adjusted = 0 - (0 - data.length % 4);
                        if ((length & ~adjusted) - (~length & adjusted) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // The working references are set here, and the word loop starts at offset
                        // 0.
                        key = keyBytes;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negated = 0 - tailIndex;
                        // This equals length - tailIndex, since (a | b) * 2 - (a ^ b) is a + b.
                        // The key byte at that position is rewritten from its old value and
                        // another key byte.
                        int index = (length | negated) * 2 - (length ^ negated);
                        byte current = key[index];
                        int lengthAgain = target.length;
                        byte other = key[(negated | lengthAgain) - (~negated & 0x45569591 & lengthAgain) + ((0x45569591 | negated) & lengthAgain)];
                        key[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) key[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = key[index2] & 0xff;
                        // For a byte value from 0 to 255, ~k & 0x10000 is 0x10000, so this places
                        // the byte in bits 16 to 23. The line below does the same with 0x100 for
                        // bits 8 to 15.
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = WordMath.combine(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = key[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = key[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) target[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        // Comparisons with NaN are false, so the comparison gives 1 and 1 >>> 31
                        // is 0. The shift therefore leaves shiftedKey equal to keyWord.
                        double probe = keyWord;
                        int shiftedKey = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        int step1 = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int step2 = (step1 ^ ~dataMid) + (step1 | dataMid) * 2 + 1;
                        int step3 = (step2 ^ dataByte0) + (step2 & dataByte0) * 2;
                        int dataWord = (step3 | dataLow) - (0x8249843b & ~dataLow & step3) + ((dataLow | 0x8249843b) & step3);
                        // MixMath.combine(a, b, c, d) is a * b - c - d, and 2 * (k | d) - k - d
                        // equals k ^ d. For example, with key word 0x0F and data word 0x05 the
                        // result is 0x0A, so mixed is the key word XOR the data word.
                        int mixed = MixMath.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The low byte goes to offset, and each higher byte goes to index1, index2
                        // and index3 in turn.
                        target[offset] = (byte) mixed;
                        target[index1] = (byte) (mixed >>> 8);
                        target[index2] = (byte) (mixed >>> 16);
                        target[index3] = (byte) (mixed >>> 24);
                        // Since (x ^ 4) + (x & 4) * 2 equals x + 4, this moves to the next word.
                        // For example, offset 4 becomes (4 ^ 4) + 4 * 2 = 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negatedRemainder = 0 - target.length % 4;
                        long current = offset;
                        // limit works out to length - length % 4, the end of the last full word.
                        // For example, length 10 gives limit 8, so words start at offsets 0 and 4.
                        long limit = (length | negatedRemainder) * 2 - (length ^ negatedRemainder);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        // The number of tail bytes left after the full words, from 0 to 3.
                        remainder = target.length % 4;
                        long current = remainder;
                        long one = 1;
                        int below = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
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
                        int length = target.length;
                        int negated = 0 - tailIndex;
                        int positive = 0 - negated;
                        int combined = positive | length;
                        int lengthAgain = target.length;
                        // Both this read index and the write index below reduce to length -
                        // tailIndex. For example, with length 10 and two tail bytes, tailIndex 2
                        // targets byte 8 and tailIndex 1 targets byte 9.
                        byte current = target[(positive ^ lengthAgain) - (~lengthAgain & positive) * 2];
                        int lengthThird = target.length;
                        byte keyByte = key[(negated | lengthThird) * 2 - (lengthThird ^ negated)];
                        target[combined - positive * 2 + (length ^ positive ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~t + 2t equals t - 1, so the tail counter goes down by one per byte. For
                        // example, 3 becomes 2.
                        remainder = ~tailIndex + tailIndex * 2;
                        long currentIndex = tailIndex;
                        long two = 2;
                        int below = (currentIndex < two ? -1 : currentIndex == two ? 0 : 1) >>> 31 & 1;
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

    /**
     * Holds no fields; both constructors do nothing. The marker overload is the one the static
     * initializer calls.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }
    }

    // This file's own IndexMath: its combine differs from the package's.
    private static final class IndexMath {
        /**
         * Only b and c affect the result; for example, combine(0, 7, 3, 1) is 4.
         */
        static int combine(int a, int b, int c, int d) {
            return b - c;
        }
    }

    // This file's own MixMath: its combine differs from the package's.
    private static final class MixMath {
        /**
         * With a = x | y, b = 2, c = x and d = y, the result is x ^ y, which is how
         * transformInPlace uses it.
         */
        static int combine(int a, int b, int c, int d) {
            return a * b - c - d;
        }
    }

    // This file's own OffsetMath: its combine differs from the package's.
    private static final class OffsetMath {
        /**
         * Returns d minus a times b. For example, combine(2, -4, 1, 10) is 10 - (-8) = 18.
         */
        static int combine(int a, int b, int c, int d) {
            return d - a * b;
        }
    }
}
