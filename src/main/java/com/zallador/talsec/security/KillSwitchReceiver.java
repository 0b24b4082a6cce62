/*
 * Arms a three-second timer for each key passed to onMessage and disarms it when a local broadcast
 * carrying the same key arrives first. If a timer runs out and killOnTimeout is set, killApp
 * closes every task of the app and ends the process. The action name, extra name and service name
 * are rebuilt at runtime by decryptBytes from byte arrays. onMessage, onReceive,
 * onAcknowledgeTimeout and unregister share the pendingKills map and the main-thread handler. The
 * constructor registers the receiver straight away, so unregister is what detaches it and drops
 * every pending timer.
 */
package com.zallador.talsec.security;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import tasks.DelayedKillTask;

public final class KillSwitchReceiver extends BroadcastReceiver implements MessageCallback {
    public static final EmptyMarker EMPTY_MARKER;
    public static final long DELAY_MS = 3000L;

    public static final String ACTION_KILL;
    public static final String EXTRA_KEY;
    public static final String NAME_TAG;

    /**
     * Kept for the system service lookup in killApp.
     */
    public final Context appContext;
    public final LocalBroadcastManager broadcastManager;
    /**
     * When false, a timeout only drops the pending entry and the process keeps running.
     */
    public final boolean killOnTimeout;
    /**
     * Bound to the main looper, so every scheduled task and every cancel runs on the main thread.
     */
    public final Handler mainHandler;
    /**
     * Maps each key to the single task now scheduled for it. A concurrent map lets lookups and
     * removals from different threads touch it without extra locking.
     */
    public final ConcurrentHashMap<String, Runnable> pendingKills;

    public KillSwitchReceiver(
            final boolean killOnTimeout,
            final Context context) {
        super();

        this.killOnTimeout = killOnTimeout;
        this.appContext = context;
        // Registration through LocalBroadcastManager means only broadcasts sent inside this
        // process can cancel a timer.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        pendingKills = new ConcurrentHashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        byte[] actionBytes = {};
        decryptBytes(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        IntentFilter filter = new IntentFilter(action);
        // Registration happens inside the constructor, so the receiver is live as soon as it is
        // built.
        this.broadcastManager.registerReceiver(this, filter);
    }

    static {
        // Each constant is built the same way: decryptBytes rewrites the array in place, and the
        // result is read back as UTF-8 and interned.
        byte[] actionBytes = {};
        decryptBytes(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        ACTION_KILL = new String(actionBytes, charset).intern();
        byte[] extraBytes = {};
        decryptBytes(extraBytes, new byte[]{});
        EXTRA_KEY = new String(extraBytes, charset).intern();
        byte[] tagBytes = {};
        decryptBytes(tagBytes, new byte[]{});
        NAME_TAG = new String(tagBytes, charset).intern();
        EMPTY_MARKER = new EmptyMarker((DefaultConstructorMarker) null);
    }

    /**
     * Has no body, but calling it still triggers the static initialiser above on first use.
     */
    public static void prepare() {
    }


    public final void killApp() {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        new String(secondBytes, charset).intern();
        byte[] serviceBytes = {};
        decryptBytes(serviceBytes, new byte[]{});
        // Only serviceName is used below. The two strings before it are built and then discarded.
        String serviceName = new String(serviceBytes, charset).intern();

        Object candidate;
        resolve: {
            Object service = this.appContext.getSystemService(serviceName);
            // If the returned service is not an ActivityManager, candidate ends up null and the
            // task loop is skipped.
            if (service instanceof ActivityManager) {
                candidate = service;
                break resolve;
            }

            candidate = null;
        }

        ActivityManager activityManager = (ActivityManager) candidate;
        if (activityManager != null) {
            Iterable<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            Iterable<ActivityManager.AppTask> tasks;
            if (appTasks != null) {
                tasks = appTasks;
            } else {
                tasks = null;
            }

            if (tasks != null) {
                // Finishing each app task removes it from the recents list before the process goes
                // down.
                for (ActivityManager.AppTask next : tasks) {
                    next.finishAndRemoveTask();
                }
            }
        }

        // If System.exit throws, the catch below swallows the exception. Either way the finally
        // block then kills the process by its own pid.
        try {
            System.exit(0);
            byte[] messageBytes = {};
            decryptBytes(messageBytes, new byte[]{});
            String message = new String(messageBytes, StandardCharsets.UTF_8).intern();
            throw new RuntimeException(message);
        } catch (Exception e) {
            // catching everything and doing nothing
        } finally {
            Process.killProcess(Process.myPid());
        }

    }

    public final void unregister() {
        this.broadcastManager.unregisterReceiver(this);
        // A null token removes every callback and message posted to this handler, so no scheduled
        // task can fire after this.
        this.mainHandler.removeCallbacksAndMessages(null);
        // Clearing the map as well keeps it from holding tasks that can no longer run.
        this.pendingKills.clear();
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        new String(secondBytes, charset).intern();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, a missing extra, or a key with no pending entry all leave the state
        // unchanged.
        if (intent != null) {
            byte[] extraBytes = {};
            decryptBytes(extraBytes, new byte[]{});
            String key = intent.getStringExtra(new String(extraBytes, StandardCharsets.UTF_8).intern());
            if (key != null) {
                Runnable pending = this.pendingKills.get(key);
                if (pending != null) {
                    // The task is cancelled before its entry is removed. A broadcast that comes
                    // after the timeout finds no entry and does nothing.
                    this.mainHandler.removeCallbacks(pending);
                    this.pendingKills.remove(key);
                }
            }
        }

    }

    // Schedules a delayed task that is cancelled when a matching broadcast arrives in time.
    @Override
    public void onMessage(String message) {
        Runnable task = new DelayedKillTask(26, message, this);
        // Scheduling a key that is already pending replaces the old task. The old task is then
        // cancelled, so each key keeps at most one live timer.
        Runnable replaced = this.pendingKills.put(message, task);
        if (replaced != null) {
            this.mainHandler.removeCallbacks(replaced);
        }
        this.mainHandler.postDelayed(task, DELAY_MS);
    }

    // Runs when a scheduled task was not cancelled before its delay ran out.
    public static final void onAcknowledgeTimeout(String key, KillSwitchReceiver receiver) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decryptBytes(thirdBytes, new byte[]{});
        new String(thirdBytes, charset).intern();
        // killApp ends the process, so the removal on the next lines only matters when
        // killOnTimeout is false.
        if (receiver.killOnTimeout) {
            receiver.killApp();
        }

        receiver.pendingKills.remove(key);
    }

    public static final class EmptyMarker {
        public EmptyMarker() {
        }

        public EmptyMarker(DefaultConstructorMarker marker) {
        }
    }

    // Deobfuscates the bytes of "to" in place using "key"; driven by a flattened state machine.
    public static void decryptBytes(byte[] to, byte[] key) {
        byte[] source = to;
        byte[] kCopy = null;
        int tailPos = 0;
        int pIdx = 0;
        int tailNext = 0;
        int state = -894652659;
        byte[] tCopy = null;
        while (true) {
            // The switch value is derived from state by bit arithmetic. The loop ends only at the
            // case that returns.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + highBits - (shifted & highBits);
            int scrambled = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int nextState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Rewrites one byte of the key array, combining it with another key byte.
                        // The index comes from tailPos and the data length.
                        int length = tCopy.length;
                        int negTail = 0 - tailPos;
                        int notNegTail = ~negTail;
                        int keyIndex = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte current = kCopy[keyIndex];
                        int otherLength = tCopy.length;
                        byte other = kCopy[(notNegTail ^ otherLength) + (negTail | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        kCopy[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For pIdx a multiple of 4, pIdx | 0xfffffffc is -4, so idx3 is pIdx + 3.
                        // In the same way idx2 is pIdx + 2 and idx1 is pIdx + 1. For pIdx 4 the
                        // bytes used are 4, 5, 6 and 7.
                        int idx3 = pIdx - 1 - (pIdx | 0xfffffffc);
                        byte keyTop = (byte) kCopy[idx3];
                        int keyTopMix = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int idx2 = pIdx + 3 + (-1 - pIdx | 0xfffffffd);
                        int keyByte2 = kCopy[idx2] & 0xff;
                        int keyByte2Mix = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyTopMix | (~keyByte2Mix | 0x45bca602)) - (0x45bca602 & keyByte2Mix | keyTopMix));
                        int idx1 = IndexMix.apply(0x29123d34 & pIdx, pIdx, 1, 0x29123d35 & pIdx);
                        int keyByte1 = kCopy[idx1] & 0xff;
                        int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                        // Builds a little-endian 32-bit key word from kCopy[pIdx..pIdx+3].
                        // dataWord below is built the same way from tCopy.
                        int keyWord = keyUpper - 1 - (~(kCopy[pIdx] & 0xff) | keyUpper);
                        byte dataTop = (byte) tCopy[idx3];
                        int dataTopMix = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = tCopy[idx2] & 0xff;
                        int dataByte2Mix = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataTopMix | (~dataByte2Mix | 0xe56f6087)) - (0xe56f6087 & dataByte2Mix | dataTopMix));
                        int dataByte1 = tCopy[idx1] & 0xff;
                        int dataByte1Mix = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = tCopy[pIdx] & 0xff;
                        int dataWord = (dataByte1Mix + dataHigh - (dataByte1Mix & dataHigh) & ~dataByte0) + dataByte0;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary gives 1, and 1 >>> 31
                        // is 0. The shift amount is therefore zero.
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Since a + b - 2(a & b) equals a ^ b, this is the XOR of the key word and
                        // the data word.
                        int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result is written back over the same four bytes, low byte first.
                        tCopy[pIdx] = (byte) result;
                        tCopy[idx1] = (byte) (result >>> 8);
                        tCopy[idx2] = (byte) (result >>> 16);
                        tCopy[idx3] = (byte) (result >>> 24);
                        // Since (a ^ b) + 2(a & b) equals a + b, this advances pIdx by 4.
                        pIdx = (pIdx ^ 4) + (pIdx & 4) * 2;
                        int length = tCopy.length;
                        int negRemainder = 0 - tCopy.length % 4;
                        long position = pIdx;
                        // The limit equals length - length % 4, the end of the last full 4-byte
                        // group. For length 10 it is 8, so groups start at 0 and 4.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // This is 1 only when position < limit, because only -1 keeps a set bit
                        // after >>> 31.
                        int before = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (before != 0) {
                            nextState = 196573321;
                        }
                        if (before != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = nextState;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = tCopy.length;
                        int negTail = 0 - tailNext;
                        double keyValue = (byte) kCopy[(length ^ negTail) + (length & negTail) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailPos = tailNext;
                        continue;
                    }
                case 614184219:
                    {
                        int length = tCopy.length;
                        int negTail = 0 - tailPos;
                        int mixedOffset = OffsetMix.apply(negTail, -4, 1, length);
                        int dataLength = tCopy.length;
                        // The index works out to length - tailPos. For length 10 and tailPos 2
                        // this is byte 8.
                        byte dataByte = tCopy[(dataLength ^ negTail) + (dataLength & negTail) * 2];
                        int keyLength = tCopy.length;
                        int keyOffset = 0 - negTail;
                        byte keyByte = kCopy[(~keyOffset & keyLength) * 2 - (keyLength ^ keyOffset)];
                        // Adding the two bytes and subtracting twice their AND gives the XOR of
                        // the key byte and the data byte.
                        tCopy[PositionMix.apply(0, length & 2 | mixedOffset, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // For tailPos values 1 to 3 the sum wraps around to tailPos - 1. For
                        // example, tailPos 3 gives 2.
                        tailNext = (0xebda5001 | tailPos) + (0x1425affe | tailPos);
                        long position = tailPos;
                        long limit = 2;
                        // The tail loop stops once tailPos drops below 2.
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = to.length;
                        int remainder = 0 - (0 - to.length % 4);
                        // The expression equals length - length % 4. If it is zero, as for length
                        // 3, no full word exists and the word loop is skipped.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            nextState = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = nextState;
                        }
                        // The key and data arrays are not copied, so every later write changes the
                        // caller's arrays.
                        kCopy = key;
                        tCopy = source;
                        pIdx = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // The number of trailing bytes past the last full group. When it is 0, the
                        // tail stage is skipped.
                        tailNext = tCopy.length % 4;
                        long remainder = tailNext;
                        long limit = 1;
                        int below = (remainder < limit ? -1 : remainder == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through a break from the tail cases, and it overrides any state those
            // cases set.
            state = -518432968;
        }
    }

    // This file's own IndexMix: its apply differs from the package's.
    private static final class IndexMix {
        static int apply(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
