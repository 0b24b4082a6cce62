/*
 * Keeps per-installation state in a HashedPreferenceStore: a random UUID install id created on
 * first construction and reused afterwards, a byte blob stored as Base64 text, and a true/false
 * marker. Each key name is built by running a byte literal through decodeLiteral and interning the
 * resulting UTF-8 string. Method bodies build their names at call time, and the three static key
 * fields are built the same way when the class loads. The hardware id comes from a
 * DeviceIdentifiers created at the end of the constructor.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class InstallationStore extends HashedPreferenceStore {
  public final String installId;
  public static final String INSTALL_ID_KEY;
  public static final String BYTES_KEY;
  public static final String FLAG_KEY;
  public final DeviceIdentifiers deviceIdentifiers;

  static {
    // Each static name is a byte array filled in place by decodeLiteral and read as UTF-8, and
    // intern() makes equal names share one String instance.
    final byte[] installIdKeyBytes = {  };
    decodeLiteral(installIdKeyBytes, new byte[] { });
    INSTALL_ID_KEY = new String(installIdKeyBytes, StandardCharsets.UTF_8).intern();
    final byte[] bytesKeyBytes = {  };
    decodeLiteral(bytesKeyBytes, new byte[] { });
    BYTES_KEY = new String(bytesKeyBytes, StandardCharsets.UTF_8).intern();
    final byte[] flagKeyBytes = {  };
    decodeLiteral(flagKeyBytes, new byte[] { });
    FLAG_KEY = new String(flagKeyBytes, StandardCharsets.UTF_8).intern();
  }

  public InstallationStore(Context context) {
    super(context);
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    final String loadedId =
        load(new String(keyBytes, StandardCharsets.UTF_8).intern());
    // A null from load means no id was saved yet; only then is a new one generated, so this
    // constructor never replaces an existing id.
    if (loadedId == null) {
      // installId is final, so each branch assigns it exactly once, and the chained assignment
      // also keeps the value for the save call below.
      final String newId = installId = UUID.randomUUID().toString();
      final byte[] saveKeyBytes = {  };
      decodeLiteral(saveKeyBytes, new byte[] { });
      save(new String(saveKeyBytes, StandardCharsets.UTF_8).intern(), newId);
    } else {
      installId = loadedId;
    }
    deviceIdentifiers = new DeviceIdentifiers(context);
  }

  public void saveFlagBytes(byte[] bytes) {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    save(new String(keyBytes, StandardCharsets.UTF_8).intern(), Base64.encodeToString(bytes, Base64.NO_WRAP));
  }

  public String getHardwareId() {
    return deviceIdentifiers.hardwareId;
  }

  public String getInstallId() {
    return installId;
  }

  /**
   * Returns a fresh two-byte array of zeros when nothing is stored, so callers get a non-null
   * array even before the first saveFlagBytes.
   */
  public byte[] loadFlagBytes() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    if (!contains(new String(keyBytes, StandardCharsets.UTF_8).intern())) {
      return new byte[2];
    }
    final byte[] loadKeyBytes = {  };
    decodeLiteral(loadKeyBytes, new byte[] { });
    return Base64.decode(load(new String(loadKeyBytes, StandardCharsets.UTF_8).intern()), Base64.NO_WRAP);
  }

  public void markSampledScanDone() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    save(new String(keyBytes, StandardCharsets.UTF_8).intern(), Boolean.toString(true));
  }

  public boolean isSampledScanDone() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    final String val = load(new String(keyBytes, StandardCharsets.UTF_8).intern());
    // A missing entry reads as false, and Boolean.parseBoolean accepts only "true" in any letter
    // case, so any other stored text is also false.
    return val != null && Boolean.parseBoolean(val);
  }

  // Decodes the data bytes in place with the given key bytes.
  public static void decodeLiteral(byte[] data, byte[] keyBytes) {
    // Runs as a state machine: each pass derives a selector from state, the matching case does one
    // step and sets the next state, and only the return case leaves the loop.
    byte[] source = null;
    int index = 0;
    int nextIndex = 0;
    int state = -1850458006;
    byte[] target = null;
    while (true) {
      int shifted = state >>> 8;
      int flag = 1;
      int combined = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
      int selector = -1700147435 - (combined & 2 | 2028104049 - combined);
      state = -1396193641;
      switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
        case -1940167324:
          {
            // (a & ~b) - (~a & b) equals a - b, so this stores current minus its negation, twice
            // the byte truncated to eight bits, back into the caller's key array.
            byte current = source[index];
            int negCurrent = (byte) 0 - (byte) current;
            source[index] = (byte) ((byte) (current & ~negCurrent) - (byte) (~current & negCurrent));
            state = 614229416;
            continue;
          }
        case -360299937:
          {
            // Every comparison with NaN is false, so this ternary always gives 1, flag is not
            // cleared and the flag != 0 branch picks the next state.
            double value = (byte) source[nextIndex];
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
          // target and source alias the caller's arrays, so every write lands directly in data or
          // keyBytes, and keyBytes must be at least as long as data.
          target = data;
          source = keyBytes;
          nextIndex = 0;
          continue;
        case 1733787683:
          {
            byte dataByte = target[index];
            byte keyByte = source[index];
            // k + d - 2*(k & d) equals k XOR d, so each data byte is XORed with the key byte at
            // the same index; for example 0x5A with 0x0F gives 0x55.
            target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
            // (i ^ 1) + (i & 1) * 2 equals i + 1: 4 gives 5 + 0, and 5 gives 4 + 2.
            nextIndex = (index ^ 1) + (index & 1) * 2;
            long current = nextIndex;
            long limit = target.length;
            // cmp >>> 31 & 1 is 1 only when cmp is -1, so this step repeats while nextIndex <
            // target.length.
            if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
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
}
