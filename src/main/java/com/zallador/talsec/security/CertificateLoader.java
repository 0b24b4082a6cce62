package com.zallador.talsec.security;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

/**
 * The app's signing certificates, read from its own APK: the producer handed to load() opens the
 * APK and gives its file descriptor. The certificates come from the APK signing block (scheme v3,
 * else v2), else from the JAR signature (v1). Results are kotlin.Result values: the value itself,
 * or a failure. Where the platform gives the signing history itself (API 28+, SigningInfo) the
 * loader is not needed, and isSupported() says so.
 */
public final class CertificateLoader {
    public static final CertificateLoader INSTANCE = new CertificateLoader();

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final long BLOCK_MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long BLOCK_MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"
    private static final int V2_BLOCK_ID = 0x7109871a;
    private static final int V3_BLOCK_ID = 0xf05368c0;

    private Object result = ResultKt.createFailure(new DetectionException.Rejection("not loaded"));

    private CertificateLoader() {
    }

    public enum Source {
        V3("v3"), V2("v2"), V1("v1");

        public final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public static final class CertificateResult {
        public final List<X509Certificate> certificates;
        public final Source source;

        public CertificateResult(List<X509Certificate> certificates, Source source) {
            this.certificates = certificates;
            this.source = source;
        }
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public synchronized void load(Function0<?> producer) {
        Object descriptor = producer.invoke();
        if (!(descriptor instanceof Integer)) {
            result = ResultKt.createFailure(new DetectionException.Rejection("no APK descriptor"));
            return;
        }
        try (FileInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.adoptFd((Integer) descriptor))) {
            result = read(stream.getChannel());
        } catch (Exception e) {
            result = ResultKt.createFailure(new DetectionException.Failure("APK", e));
        }
    }

    // Result<CertificateResult>
    public synchronized Object loadResult() {
        return result;
    }

    // Result<List<X509Certificate>>
    public synchronized Object getCertificates() {
        return result instanceof Result.Failure ? result : ((CertificateResult) result).certificates;
    }

    private static Object read(FileChannel apk) throws Exception {
        ByteBuffer block = findSigningBlock(apk);
        if (block != null) {
            ByteBuffer v3 = null;
            ByteBuffer v2 = null;
            while (block.remaining() >= 12) {
                long length = block.getLong();
                if (length < 4 || length > block.remaining()) {
                    break;
                }
                int end = block.position() + (int) length;
                int id = block.getInt();
                ByteBuffer value = slice(block, end - block.position());
                if (id == V3_BLOCK_ID) {
                    v3 = value;
                } else if (id == V2_BLOCK_ID) {
                    v2 = value;
                }
                block.position(end);
            }
            if (v3 != null) {
                return new CertificateResult(signerCertificates(v3), Source.V3);
            }
            if (v2 != null) {
                return new CertificateResult(signerCertificates(v2), Source.V2);
            }
        }
        List<X509Certificate> v1 = jarCertificates(apk);
        if (v1.isEmpty()) {
            return ResultKt.createFailure(new DetectionException.Rejection("no signature"));
        }
        return new CertificateResult(v1, Source.V1);
    }

    // The ID-value pairs of the APK signing block, which stands just before the central directory.
    private static ByteBuffer findSigningBlock(FileChannel apk) throws IOException {
        long size = apk.size();
        int tailSize = (int) Math.min(size, EOCD_SIZE + 0xffff);
        ByteBuffer tail = readAt(apk, size - tailSize, tailSize);
        for (int i = tailSize - EOCD_SIZE; i >= 0; i--) {
            if (tail.getInt(i) != EOCD_SIGNATURE || (tail.getShort(i + 20) & 0xffff) != tailSize - EOCD_SIZE - i) {
                continue;
            }
            long directory = tail.getInt(i + 16) & 0xffffffffL;
            if (directory < 32 || directory > size) {
                return null;
            }
            ByteBuffer footer = readAt(apk, directory - 24, 24);
            if (footer.getLong(8) != BLOCK_MAGIC_LO || footer.getLong(16) != BLOCK_MAGIC_HI) {
                return null;
            }
            long blockSize = footer.getLong(0);
            if (blockSize < 24 || blockSize > directory - 8) {
                return null;
            }
            return readAt(apk, directory - blockSize, (int) (blockSize - 24));
        }
        return null;
    }

    // Each signer: signed data (digests, certificates, ...), then signatures and key, all length-prefixed.
    private static List<X509Certificate> signerCertificates(ByteBuffer value) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();
        ByteBuffer signers = prefixed(value);
        while (signers.hasRemaining()) {
            ByteBuffer signedData = prefixed(prefixed(signers));
            prefixed(signedData);
            ByteBuffer encoded = prefixed(signedData);
            while (encoded.hasRemaining()) {
                ByteBuffer certificate = prefixed(encoded);
                byte[] bytes = new byte[certificate.remaining()];
                certificate.get(bytes);
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes)));
            }
        }
        return certificates;
    }

    // The certificates of the JAR signature block files (META-INF/*.RSA, *.DSA, *.EC; PKCS #7).
    private static List<X509Certificate> jarCertificates(FileChannel apk) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        apk.position(0);
        ZipInputStream zip = new ZipInputStream(Channels.newInputStream(apk));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName().toUpperCase(Locale.ROOT);
            if (name.startsWith("META-INF/") && name.indexOf('/', 9) < 0
                    && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(zip)) {
                    certificates.add((X509Certificate) certificate);
                }
                break;
            }
        }
        return certificates;
    }

    private static ByteBuffer readAt(FileChannel apk, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (apk.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("APK ends early");
            }
        }
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer prefixed(ByteBuffer buffer) throws IOException {
        if (buffer.remaining() < 4) {
            throw new IOException("APK signature data ends early");
        }
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("APK signature data ends early");
        }
        ByteBuffer value = slice(buffer, length);
        buffer.position(buffer.position() + length);
        return value;
    }

    private static ByteBuffer slice(ByteBuffer buffer, int length) {
        ByteBuffer value = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        value.limit(length);
        return value;
    }
}
