/*
 * Runs three automation checks and reports their combined verdict through the ProbeResultBase
 * helpers runTimed, report and addCheck. initialize runs a timed check task, stores its result in
 * detectionResult and reports it. onInputEvent later watches input events for a mouse pointer and,
 * once detectionResult is set, launches ExternalInputCoroutine to run and report the check again.
 * runChecks combines a reflective PackageManager lookup for one instrumentation package name, a
 * probe of a TCP service on local port 6790, and the externalInputDetected flag. Each positive
 * check records its own entry with addCheck before the result is built, and string constants come
 * from byte arrays passed through unmask.
 */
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

import kotlinx.coroutines.Dispatchers;

public final class AutomationDetector extends ProbeResultBase {

    public static final String TAG;
    public static final Companion Companion;
    /**
     * Set by initialize. onInputEvent launches the coroutine only when this is non-null, so mouse
     * input seen before initialization only sets the flag, which isExternalInputDetected still
     * reads later.
     */
    public CheckResult detectionResult;
    /**
     * Written on the input-event path and read from a Dispatchers.Default thread, so volatile
     * makes the write visible there. Nothing here resets it to false, and onInputEvent stops
     * inspecting events once it is true.
     */
    public volatile boolean externalInputDetected;

    static {
        byte[] tagBytes = {61, -7};
        unmask(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        TAG = new String(tagBytes, charset).intern();
        Companion = new Companion(null);
    }

    public AutomationDetector(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
    }

    @Override
    public void initialize(Context context) {
        // runTimed is given the check task built from this detector and context. Its result is
        // stored before reporting, which is how onInputEvent tells that initialization has
        // finished.
        CheckResult result = runTimed(new tasks.CheckTask(6, this, context));
        detectionResult = result;
        report(result);
    }

    public final void onInputEvent(InputEvent event, kotlinx.coroutines.CoroutineScope scope) {
        if (!externalInputDetected && event instanceof MotionEvent) {
            // Only pointer index 0 is examined, so a mouse that appears as a later pointer of a
            // multi-pointer event is not noticed.
            if (((MotionEvent) event).getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                externalInputDetected = true;
                if (detectionResult != null) {
                    // The check is re-run off the input thread on the Default dispatcher, so the
                    // new finding is reported without waiting for another initialize.
                    kotlinx.coroutines.BuildersKt.launch(scope, Dispatchers.getDefault(), kotlinx.coroutines.CoroutineStart.DEFAULT, new ExternalInputCoroutine(this, null));
                }
            }
        }
    }

    public final boolean hasInstrumentationApp(Context context) {
        try {
            byte[] methodNameBytes = {};
            unmask(methodNameBytes, new byte[]{});
            // The method is looked up by name with a (String, int) signature and called with null
            // and 0. Any failure to find or invoke it lands in the catch below and counts as not
            // found.
            Method method = PackageManager.class.getMethod(new String(methodNameBytes, StandardCharsets.UTF_8).intern(), String.class, Integer.TYPE);
            Object invoke = method.invoke(context.getPackageManager(), null, 0);

            // A return value that is not a List is treated like an empty list and gives false.
            List infoList = invoke instanceof List ? (List) invoke : null;
            boolean found = false;
            if (infoList != null && !infoList.isEmpty()) {
                Iterator it = infoList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();

                    // Entries that are not InstrumentationInfo give a null package name, which
                    // never equals the non-null expected name.
                    InstrumentationInfo instrumentationInfo = next instanceof InstrumentationInfo ? (InstrumentationInfo) next : null;
                    String packageName = instrumentationInfo != null ? instrumentationInfo.packageName : null;
                    byte[] packageNameBytes = {};
                    unmask(packageNameBytes, new byte[]{});
                    if (kotlin.jvm.internal.Intrinsics.areEqual(packageName, new String(packageNameBytes, StandardCharsets.UTF_8).intern())) {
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
                // The finding is recorded here before returning true, so callers only need to
                // combine the booleans.
                addCheck(title, new String(detailBytes, StandardCharsets.UTF_8).intern());
            }
            return found;
        } catch (Throwable error) {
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
        // Each line is split at most once on the key separator (limit 2), so a value that contains
        // that separator stays whole. The key is trimmed and compared ignoring case, and the first
        // matching line wins.
        for (Object next : kotlin.text.StringsKt.split(str, lineSeparators, false, 0)) {
            String[] keySeparators = new String[1];
            byte[] keySeparatorBytes = {-74};
            unmask(keySeparatorBytes, new byte[]{});
            keySeparators[0] = new String(keySeparatorBytes, StandardCharsets.UTF_8).intern();
            List keyParts = kotlin.text.StringsKt.split((String) next, keySeparators, false, 2);
            // Lines without the key separator are skipped.
            if (keyParts.size() == 2) {
                String key = kotlin.text.StringsKt.trim((String) keyParts.get(0)).toString();
                byte[] fieldNameBytes = {};
                unmask(fieldNameBytes, new byte[]{});
                if (kotlin.text.StringsKt.equals(key, new String(fieldNameBytes, StandardCharsets.UTF_8).intern(), true)) {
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
            // The matched line is split again on a separate value separator, and only the text
            // after its first occurrence is used. If that separator is absent, the size check
            // yields null.
            List valueParts = kotlin.text.StringsKt.split(matchedLine, valueSeparators, false, 2);
            String value = (String) (1 < valueParts.size() ? valueParts.get(1) : null);
            if (value != null) {
                String trimmed = kotlin.text.StringsKt.trim(value).toString();
                if (trimmed != null) {
                    // toIntOrNull gives null for text that is not a number or is outside the int
                    // range. For example, a value part of " 42 " returns 42, and "abc" returns
                    // null.
                    return kotlin.text.StringsKt.toIntOrNull(trimmed);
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
            // -1 means no length field has been parsed yet, so the loop cannot stop early until
            // both the separator and a length are known.
            int contentLength = -1;
            while (true) {
                int contlenPos = response.indexOf(contlenStr);
                if (contlenPos != -1 && contentLength != -1) {
                    int contentStart = contlenPos + contlenStr.length();
                    // Example: the separator is found at index 40 with length 4, and contentLength
                    // is 10, so the body starts at 44. Once the buffer holds 54 characters, the 10
                    // remaining characters meet the length and reading stops. A contentLength of 0
                    // stops as soon as the separator is present. The count is in decoded
                    // characters, not bytes.
                    if (contentLength == 0 || contentStart < response.length() && response.substring(contentStart).length() >= contentLength) {
                        break;
                    }
                }
                byte[] buffer = new byte[1024];
                // read blocks until data arrives. A socket read timeout surfaces as an
                // IOException, so the method returns null rather than a partial response.
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }

                if (read > 0) {
                    // Only the bytes actually read are kept, and each chunk is decoded on its own.
                    byte[] chunk = kotlin.collections.ArraysKt.copyOfRange(buffer, 0, read);
                    Charset charset = StandardCharsets.UTF_8;
                    response.append(new String(chunk, charset));
                }

                String currentResponse = response.toString();
                // The whole accumulated text is parsed again after every read. Because
                // parseIntegerField returns the first matching line, contentLength stops changing
                // once that line has arrived.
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
                // The 500 ms read timeout here and the 500 ms connect timeout below bound how long
                // the check blocks when nothing listens or the service stays silent.
                socket.setSoTimeout(500);
                byte[] hostBytes = {};
                unmask(hostBytes, new byte[]{});
                String host = new String(hostBytes, StandardCharsets.UTF_8).intern();
                // A refused or timed-out connect throws, and the outer catch turns it into false.
                socket.connect(new InetSocketAddress(host, 6790), 500);
                byte[] requestBytes = {};
                unmask(requestBytes, new byte[]{});
                String request = new String(requestBytes, StandardCharsets.UTF_8).intern();
                OutputStream outputStream = socket.getOutputStream();
                byte[] bytes = request.getBytes(kotlin.text.Charsets.UTF_8);
                outputStream.write(bytes);
                outputStream.flush();
                InputStream inputStream = socket.getInputStream();
                String responseText = inputStream != null ? readResponse(inputStream) : null;
                if (responseText != null) {
                    byte[] markerBytes = {};
                    unmask(markerBytes, new byte[]{});
                    // Case-sensitive search for the marker anywhere in the whole response text.
                    found = kotlin.text.StringsKt.contains(responseText, new String(markerBytes, StandardCharsets.UTF_8).intern(), false);
                }

                if (found) {
                    byte[] descriptionBytes = {};
                    unmask(descriptionBytes, new byte[]{});
                    String description = new String(descriptionBytes, StandardCharsets.UTF_8).intern();
                    byte[] detailBytes = {};
                    unmask(detailBytes, new byte[]{});
                    addCheck(description, new String(detailBytes, StandardCharsets.UTF_8).intern());
                }
            } catch (Throwable error) {
                // On any failure, closeFinally closes the socket with the original error attached
                // and the error is rethrown. Exceptions then become false in the outer catch,
                // while Errors propagate to the caller.
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(socket, error);
                    throw rethrown;
                }
            }
            // The success path closes the socket itself, because closeFinally only runs in the
            // failure path.
            socket.close();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isExternalInputDetected() {
        // Each call made while the flag is set adds another check entry. runChecks and
        // evaluateExternalInput both call this.
        if (externalInputDetected) {
            byte[] titleBytes = {};
            unmask(titleBytes, new byte[]{});
            String title = new String(titleBytes, StandardCharsets.UTF_8).intern();
            byte[] detailBytes = {};
            unmask(detailBytes, new byte[]{});
            addCheck(title, new String(detailBytes, StandardCharsets.UTF_8).intern());
        }
        return externalInputDetected;
    }

    /**
     * Static forwarding helpers that take the detector explicitly. evaluateExternalInput uses
     * access$isExternalInputDetected.
     */
    public static final void access$report(AutomationDetector detector, CheckResult result) {
        detector.report(result);
    }

    public static final boolean access$isExternalInputDetected(AutomationDetector detector) {
        return detector.isExternalInputDetected();
    }

    public static final CheckResult access$runCheck(AutomationDetector detector, kotlin.jvm.functions.Function0 check) {
        return detector.runTimed(check);
    }

    public static final CheckResult runChecks(AutomationDetector detector, Context context) {
        // The non-short-circuit | makes both probes run, so each one can add its own entry even
        // when the other has already fired.
        boolean detected = detector.hasInstrumentationApp(context) | detector.checkLocalServer();
        // The first CheckResult argument is true only when all three checks are negative. For
        // example, instrumentation false, server false and mouse true gives false.
        return new CheckResult(!(detector.isExternalInputDetected() | detected), true, true);
    }

    // Decodes an obfuscated string literal in place
    private static void unmask(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        byte[] keyBytes = null;
        int index = 0;
        int nextIndex = 0;
        // Control runs through a state-driven loop: each pass derives a switch value from state,
        // one branch binds target and keyBytes, and another processes one byte and moves on.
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
                        // a + b - 2(a & b) is a XOR, so each data byte is combined with the key
                        // byte at the same index. The key must therefore be at least as long as
                        // the data.
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (index ^ 1) + (index & 1) * 2 equals index + 1, and the loop repeats
                        // while that is below the data length.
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

    /**
     * Created once in the static block and has no members beyond its two empty constructors.
     */
    public static final class Companion {
        public Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {}
    }
}
