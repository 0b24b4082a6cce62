package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import androidx.security.BNatives;

import config.DefaultThreatConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Core module that reports threats and collects
 * device information to send events.
 */
public class ThreatReporter {

    public final AppContext appContext;
    public final SettingsHolder settings;
    public final EventQueue queue;
    public final SecurityConfig securityConfig;
    public final boolean hasAppId;

    public ThreatReporter(
            AppContext appContext,
            SettingsHolder settings,
            String appId,
            SecurityConfig securityConfig,
            StringCodec storageEncoder
    ) {
        this.appContext = appContext;
        this.hasAppId = appId != null;
        this.settings = settings;
        this.securityConfig = securityConfig;
        queue = new EventQueue(securityConfig, appId, storageEncoder);
    }

    public CheckStatusMap getStatusMap() {
        return appContext.getCheckStatuses();
    }

    public boolean isReportingEnabled() {
        securityConfig.getThreatConfig();
        // always disabled
        return false;
    }

    /**
     * Attempts to send a report right away
     * @param report - event containing threat info
     */
    public final void sendNow(SecurityReport report) {
        queue.sendEvent(report);
    }

    /**
     * Stores a report in a queue to be reported later
     * @param report - event containing threat info
     */
    public final void enqueue(SecurityReport report) {
        queue.enqueue(report);
    }

    /**
     * Builds a security report from the given data and sends it right away
     */
    public void sendReport(String key,
                           List<ResultListener> checks,
                           List<ResultListener> results) {

        ReportSection result = new ReportSection(
                appContext,
                settings,
                key,
                checks,
                results,
                appContext.getCheckStatuses(),
                null,
                hasAppId
        );

        sendNow(result);
    }

    public void queueReport(String key,
                            List<ResultListener> checks,
                            List<ResultListener> results) {

        ReportSection result = new ReportSection(
                appContext,
                settings,
                key,
                checks,
                results,
                appContext.getCheckStatuses(),
                null,
                hasAppId
        );

        enqueue(result);
    }

    public void queueDeviceInfo(Context context) {
        Set accessibilityApps = null;
        if (isReportingEnabled()) {
            accessibilityApps = DeviceReport.getEnabledAccessibilityPackages(context);
        }

        DeviceReport result = new DeviceReport(
                appContext,
                settings,
                appContext.getCheckStatuses(),
                accessibilityApps,
                null,
                hasAppId
        );

        enqueue(result);
    }

    /**
     * Queue of reports that is drained and sent periodically
     */
    public static class EventQueue {
        public final String appId;
        public final StringCodec encoder;
        public final LinkedList<SecurityReport> queue = new LinkedList<>();
        public final SecurityConfig securityConfig;

        @SuppressLint("DiscouragedApi")
        public EventQueue(
                SecurityConfig securityConfig,
                String appId,
                StringCodec encoder) {

            this.appId = appId;
            this.encoder = encoder;
            this.securityConfig = securityConfig;

            ScheduledExecutorService networkThread = Executors.newSingleThreadScheduledExecutor();
            networkThread.scheduleAtFixedRate(
                    () -> {
                        drainQueue();
                    },
                    1000L, 5000L, TimeUnit.MILLISECONDS);
        }

        // Decrypts data in place with the given key
        public static void decryptBytes(byte[] data, byte[] key) {
            if (key.length == 0) return; // no key: the data stays as it is
            int seed = ClassNames.keyFor(EventQueue.class, -1);
            int blockEnd = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
            short[] keyWords = null;
            int state = -1740520186;
            int index = 0;
            short first = 0;
            short second = 0;
            short sum = 0;
            int round = 0;
            while (true) {
                int offset;
                int base;
                switch (state) {
                    case -2143294076:
                        state = index < blockEnd ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            int left = (short) ((first << ShiftMath.compute(-1985986387, 2, -1985986391, -1985986387))
                                    + keyWords[2]) ^ first + sum;
                            short word = keyWords[3];
                            int shifted = -(first >>> 5);
                            int combined = shifted | word;
                            int right = combined - shifted * 2 + (shifted ^ word ^ combined);
                            int delta = -MixMath.compute(right | ~left, 2, right - left, 2);
                            second = (short) CombineMath.compute(second, 3,
                                    -(MergeMath.compute(second, -4, 1, delta) | delta & 2), 1);
                            first -= (short) ((second << 4) + keyWords[0]) ^ (sum | second) - (0x22 & ~second & sum)
                                    + ((0x22 | second) & sum) ^ (second >>> 5) + keyWords[1];
                            sum = (short) StepMath.compute(5638, 2, 29227, sum);
                            round++;
                            break;
                        }
                    case -1809249287:
                        {
                            Class<EventQueue> owner = EventQueue.class;
                            byte current = data[index];
                            int low = 255 - (current | 0xff) + (ClassNames.keyFor(owner, current) + 34);
                            byte following = data[(1 & index) * 2 + (1 ^ index)];
                            first = (short) (((ClassNames.keyFor(EventQueue.class, -3) - 1954201194 ^ 0x8b85418e)
                                    & following) << 8 | low);
                            int negIndex = -index;
                            int mixed = negIndex | 2;
                            second = (short) (data[mixed - negIndex * 2 + (negIndex ^ 2 ^ mixed)] & 0xff
                                    | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            round = 0;
                            break;
                        }
                    case -1740520186:
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            int low = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int high = (key[index * 2
                                    + ((ClassNames.keyFor(EventQueue.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassNames.keyFor(EventQueue.class, -1) | 0xfdfffffe) - 1040108734
                                    ^ 0xc2013349);
                            keyWords[index] = (short) ((high ^ low) + (low & high));
                            index++;
                            offset = ((ClassNames.keyFor(EventQueue.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            base = -533943416;
                            state = base ^ offset;
                            continue;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int mixed = negLength | negIndex;
                            data[mixed - negLength * 2 + (negLength ^ negIndex ^ mixed)] =
                                    (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            offset = MaskMath.compute(2, -3, 268567684,
                                    (ClassNames.keyFor(EventQueue.class, -1) | 0x6d1bd13) & 0x468d5000);
                            base = 836032333;
                            state = base ^ offset;
                            continue;
                        }
                    case 766056152:
                        if (index < 4) {
                            offset = SelectMath.compute(1913346235, 2, -1913346236, 1);
                            base = -717449014;
                            state = base ^ offset;
                            continue;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassNames.keyFor(EventQueue.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432
                                ^ 0x9f208b58;
                        blockEnd = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        data[index] = (byte) (first & 0xff);
                        data[index + 1] = (byte) (first >> 8 & 0xff);
                        data[LinearMath.linearCombine(-1, 2, 2, 2, index)] =
                                (byte) ((XorMath.compute(678986011, -276825602, 2, -955811613) ^ 0x38f887e2) & second);
                        data[index + 3] = (byte) (second >> (ClassNames.keyFor(EventQueue.class, -3) + 2092810519
                                ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        offset = CombineMath.compute(45165696, 3, -MergeMath.compute(45165696, -4, 1, -1811807712), 1);
                        base = -361272203;
                        state = base ^ offset;
                        continue;
                }
                state = 2093236949;
            }
        }

        public void sendEvent(SecurityReport report) {
            try {
                SecurityConfig.ThreatConfig threatConfig = securityConfig.getThreatConfig();
                String reportStr = report.toJson().toString();

                submit(reportStr, ((DefaultThreatConfig) threatConfig).getWatcherMail(), null, null, appId,
                        report.getTag(), null, null);
            } catch (JSONException e) {
                // swallow :)
            }
        }

        public final void drainQueue() {
            while (!queue.isEmpty()) {
                SecurityReport e = poll();
                if (e != null) {
                    sendEvent(e);
                }
            }
        }

        public void enqueue(SecurityReport report) {
            queue.add(report);
        }

        public final SecurityReport poll() {
            if (queue.isEmpty()) {
                return null;
            }

            return queue.remove(0);
        }

        public final String storeDigest(String text) {
            String hash = digest(text.getBytes(StandardCharsets.UTF_8));
            if (hash == null) {
                return null;
            }
            this.encoder.transform(hash);
            return null;
        }

        public final String digest(byte[] data) {
            try {
                byte[] encoded = new byte[]{};
                decryptBytes(encoded, new byte[]{});
                MessageDigest messageDigest = MessageDigest.getInstance(new String(encoded, StandardCharsets.UTF_8).intern());
                return Base64.encodeToString(messageDigest.digest(data), Base64.NO_WRAP);
            } catch (Exception e) {
                byte[] encoded = new byte[]{};
                decryptBytes(encoded, new byte[]{});
                new String(encoded, StandardCharsets.UTF_8).intern();
                byte[] encodedNext = new byte[]{};
                decryptBytes(encodedNext, new byte[]{});
                new String(encodedNext, StandardCharsets.UTF_8).intern();
                return null;
            }
        }

        public static void submit(String payload, String t, String cn, String sel, String lm, String ml, String ccn,
                                  String kvToEncrypt) {
            SecureRandom random = new SecureRandom();
            byte key = (byte) random.nextInt(256);
            byte iv = (byte) random.nextInt(256);
            BNatives.a.d(xorEncode(t, key, iv), xorEncode(cn, key, iv), xorEncode(sel, key, iv),
                    xorEncode(payload, key, iv), xorEncode(lm, key, iv), xorEncode(ml, key, iv),
                    xorEncode(ccn, key, iv), xorEncode(kvToEncrypt, key, iv), key, iv);
        }

        public static byte[] xorEncode(String string, byte key, byte iv) {
            byte[] stringBytes = string == null
                    ? new byte[]{0, 0, 0, 0, 0}
                    : string.getBytes(StandardCharsets.UTF_8);

            int len = stringBytes.length;
            byte[] cipher = new byte[len + 1];

            byte i = key;
            for (int x = 0; x < len; x++) {
                byte plain = stringBytes[x];
                cipher[x] = (byte) (plain ^ iv);
                i ^= plain;
            }

            cipher[len] = (byte) (i ^ iv);

            return cipher;
        }
    }

    // This file's own MixMath: its compute differs from the package's.
    private static final class MixMath {
        static int compute(int a, int b, int c, int d) {
            return a * b - c + d;
        }
    }
}
