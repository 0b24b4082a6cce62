package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import m6.G_2;

public final class AutomationDetector extends ProbeResultBase {

    public static final String TAG;
    public static final Companion Companion;
    public CheckResult detectionResult;
    public volatile boolean externalInputDetected;

    static {
        byte[] tagBytes = {61, -7};
        unmask(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        TAG = new String(tagBytes, charset).intern();
        Companion = new Companion(null);
    }

    public AutomationDetector(ThreatReporter threatReporter, ThreatReporter2 threatReporter2) {
        super(threatReporter, threatReporter2);
    }

    @Override
    public void initialize(Context context) {
        CheckResult result = runCheck(new W.c_2(6, this, context));
        detectionResult = result;
        report(result);
    }

    public final void onInputEvent(InputEvent event, m6.x_2 scope) {
        if (!externalInputDetected && event instanceof MotionEvent) {
            if (((MotionEvent) event).getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                externalInputDetected = true;
                if (detectionResult != null) {
                    m6.z_2.k(scope, G_2.a, new ExternalInputCoroutine(this, null), 2);
                }
            }
        }
    }

    public final boolean hasInstrumentationApp(Context context) {
        try {
            byte[] methodNameBytes = {};
            unmask(methodNameBytes, new byte[]{});
            Method method = PackageManager.class.getMethod(new String(methodNameBytes, StandardCharsets.UTF_8).intern(), String.class, Integer.TYPE);
            Object invoke = method.invoke(context.getPackageManager(), null, 0);

            List infoList = invoke instanceof List ? (List) invoke : null;
            boolean found = false;
            if (infoList != null && !infoList.isEmpty()) {
                Iterator it = infoList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();

                    InstrumentationInfo instrumentationInfo = next instanceof InstrumentationInfo ? (InstrumentationInfo) next : null;
                    String packageName = instrumentationInfo != null ? instrumentationInfo.packageName : null;
                    byte[] packageNameBytes = {};
                    unmask(packageNameBytes, new byte[]{});
                    if (d6.i_2.a(packageName, new String(packageNameBytes, StandardCharsets.UTF_8).intern())) {
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                byte[] titleBytes = {};
                unmask(titleBytes, new byte[]{});
                String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
                byte[] detailBytes = {};
                unmask(detailBytes, new byte[]{});
                notifyDetection(title, new String(detailBytes, StandardCharsets.UTF_8).intern());
            }
            return found;
        } catch (Throwable th) {
            return false;
        }
    }

    // Finds the first header line whose key matches and returns its value as an integer
    public final Integer parseIntegerField(String str) {
        String[] lineSeparators = new String[1];
        byte[] lineSeparatorBytes = {80, 57};
        unmask(lineSeparatorBytes, new byte[]{});
        lineSeparators[0] = new String(lineSeparatorBytes, StandardCharsets.UTF_8).intern();
        String matchedLine = null;
        for (Object next : k6.f_2.B0(str, lineSeparators, 6)) {
            String[] keySeparators = new String[1];
            byte[] keySeparatorBytes = {-74};
            unmask(keySeparatorBytes, new byte[]{});
            keySeparators[0] = new String(keySeparatorBytes, StandardCharsets.UTF_8).intern();
            List keyParts = k6.f_2.B0((String) next, keySeparators, 2);
            if (keyParts.size() == 2) {
                String key = k6.f_2.G0((String) keyParts.get(0)).toString();
                byte[] fieldNameBytes = {};
                unmask(fieldNameBytes, new byte[]{});
                if (k6.n_2.e0(key, new String(fieldNameBytes, StandardCharsets.UTF_8).intern())) {
                    matchedLine = (String) next;
                    break;
                }
            }
        }
        if (matchedLine != null) {
            String[] valueSeparators = new String[1];
            byte[] valueSeparatorBytes = {-78};
            unmask(valueSeparatorBytes, new byte[]{});
            valueSeparators[0] = new String(valueSeparatorBytes, StandardCharsets.UTF_8).intern();
            List valueParts = k6.f_2.B0(matchedLine, valueSeparators, 2);
            String value = (String) (1 < valueParts.size() ? valueParts.get(1) : null);
            if (value != null) {
                String trimmed = k6.f_2.G0(value).toString();
                if (trimmed != null) {
                    return k6.m.a0(trimmed);
                }
            }
        }
        return null;
    }

    // Reads until the separator is seen and the announced content length has arrived, or the stream ends
    public final String readResponse(InputStream inputStream) {
        try {
            StringBuilder response = new StringBuilder();
            byte[] contlenBytes = {};
            unmask(contlenBytes, new byte[]{});
            String contlenStr = new String(contlenBytes, StandardCharsets.UTF_8).intern();
            int contentLength = -1;
            while (true) {
                int contlenPos = response.indexOf(contlenStr);
                if (contlenPos != -1 && contentLength != -1) {
                    int contentStart = contlenPos + contlenStr.length();
                    if (contentLength == 0 || contentStart < response.length() && response.substring(contentStart).length() >= contentLength) {
                        break;
                    }
                }
                byte[] buffer = new byte[1024];
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }

                if (read > 0) {
                    byte[] chunk = Q5.j_2.s0(buffer, 0, read);
                    Charset charset = StandardCharsets.UTF_8;
                    response.append(new String(chunk, charset));
                }

                String currentResponse = response.toString();
                Integer tempContLen = parseIntegerField(currentResponse);
                if (tempContLen != null) {
                    contentLength = tempContLen;
                }
            }
            return response.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public final boolean checkLocalServer() {
        try {
            Socket socket = new Socket();
            boolean found = false;

            try {
                socket.setSoTimeout(500);
                byte[] hostBytes = {};
                unmask(hostBytes, new byte[]{});
                String host = new String(hostBytes, StandardCharsets.UTF_8).intern();
                socket.connect(new InetSocketAddress(host, 6790), 500);
                byte[] requestBytes = {};
                unmask(requestBytes, new byte[]{});
                String request = new String(requestBytes, StandardCharsets.UTF_8).intern();
                OutputStream outputStream = socket.getOutputStream();
                byte[] bytes = request.getBytes(k6.a_2.a);
                outputStream.write(bytes);
                outputStream.flush();
                InputStream inputStream = socket.getInputStream();
                String responseText = inputStream != null ? readResponse(inputStream) : null;
                if (responseText != null) {
                    byte[] markerBytes = {};
                    unmask(markerBytes, new byte[]{});
                    found = k6.f_2.m0(responseText, new String(markerBytes, StandardCharsets.UTF_8).intern());
                }

                if (found) {
                    byte[] descriptionBytes = {};
                    unmask(descriptionBytes, new byte[]{});
                    String description = new String(descriptionBytes, StandardCharsets.UTF_8).intern();
                    byte[] detailBytes = {};
                    unmask(detailBytes, new byte[]{});
                    notifyDetection(description, new String(detailBytes, StandardCharsets.UTF_8).intern());
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    z0.e_2.d(socket, th);
                    throw th2;
                }
            }
            socket.close();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isExternalInputDetected() {
        if (externalInputDetected) {
            byte[] titleBytes = {};
            unmask(titleBytes, new byte[]{});
            String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
            byte[] detailBytes = {};
            unmask(detailBytes, new byte[]{});
            notifyDetection(title, new String(detailBytes, StandardCharsets.UTF_8).intern());
        }
        return externalInputDetected;
    }

    public static final void access$report(AutomationDetector detector, CheckResult result) {
        detector.report(result);
    }

    public static final boolean access$isExternalInputDetected(AutomationDetector detector) {
        return detector.isExternalInputDetected();
    }

    public static final CheckResult access$runCheck(AutomationDetector detector, c6.a_2 check) {
        return detector.runCheck(check);
    }

    public static final CheckResult runChecks(AutomationDetector detector, Context context) {
        boolean detected = detector.hasInstrumentationApp(context) | detector.checkLocalServer();
        return new CheckResult(!(detector.isExternalInputDetected() | detected), true, true);
    }

    // Decodes an obfuscated string literal in place
    private static void unmask(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int nextIndex = 0;
        int state = -1850458006;
        byte[] target = null;
        while (true) {
            int high = state >>> 8;
            int flag = 1;
            int mixed = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int folded = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~folded + (folded | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBytes[nextIndex];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = nextIndex;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    target = data;
                    keyBytes = key;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = target[index];
                        byte keyByte = keyBytes[index];
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long position = nextIndex;
                        long length = target.length;
                        if (((position < length ? -1 : position == length ? 0 : 1) >>> 31 & 1) != 0) {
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

    public static final class Companion {
        public Companion() {}

        public Companion(d6.e_2 marker) {}
    }
}
