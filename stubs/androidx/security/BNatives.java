/*
 * Stand-in for the native bridge: the library's own JNI bridge to its native library, which is
 * not part of this repository (the package name is a disguise; this is not an androidx class).
 * Every probe answers the way its caller reads as "no reply" (null), except i, which gives the
 * masked "nothing found" reply, and d, the report sender, which sends nothing and logs the size.
 */
package androidx.security;

import android.content.Context;
import android.util.Log;

public final class BNatives {
    public static final BNatives a = new BNatives();

    private BNatives() {
    }

    public byte[] a(byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] b(byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] c(byte[] request, byte checkKey, byte maskKey) {
        return null;
    }

    public void d(byte[] t, byte[] cn, byte[] sel, byte[] report, byte[] lm, byte[] ml, byte[] ccn, byte[] kv,
                  byte key, byte iv) {
        // The last byte of each field is its check byte.
        Log.i("BNatives", "report of " + (report.length - 1) + " bytes sent (stand-in: nothing leaves the device)");
    }

    public byte[] h(Context context, byte[] request, byte checkKey, byte maskKey) {
        return null;
    }

    // The reply "nothing found" (five zero bytes), with its check byte, masked as the caller unmasks it.
    public byte[] i(Context context, byte[] request, byte checkKey, byte maskKey) {
        byte[] body = {0, 0, 0, 0, 0};
        byte[] reply = new byte[body.length + 1];
        byte check = checkKey;
        for (int k = 0; k < body.length; k++) {
            check ^= body[k];
            reply[k] = (byte) (body[k] ^ maskKey);
        }
        reply[body.length] = (byte) (check ^ maskKey);
        return reply;
    }

    public byte[] j(Context context, byte[] request, byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] l(byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] m(byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] n(byte[] request, byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] p(byte[] request, byte checkKey, byte maskKey) {
        return null;
    }

    public byte[] q(byte checkKey, byte maskKey) {
        return null;
    }
}
