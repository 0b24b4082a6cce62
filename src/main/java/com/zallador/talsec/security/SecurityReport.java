/*
 * Builds a JSON security report from an app context, a settings holder and a check status map, and
 * supplies a tag built from the app's package name. Every JSON key, the one fixed value and the
 * tag prefix are built the same way: decode rewrites a byte array, which is then read as UTF-8 and
 * interned. toJson starts from whatever the superclass writes and adds one entry per source
 * object, plus session, package and mail fields. The static initializer fills nine shared key
 * constants the same way when the class loads.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base security report.
 */
public abstract class SecurityReport extends SecurityReportBase {
  /**
   * Nine shared constants, each set once in the static initializer from its own decoded byte
   * array.
   */
  public static final String REPORT_KEY_1;
  public static final String REPORT_KEY_2;
  public static final String REPORT_KEY_3;
  public static final String REPORT_KEY_4;
  public static final String REPORT_KEY_5;
  public static final String REPORT_KEY_6;
  public static final String REPORT_KEY_7;
  public static final String REPORT_KEY_8;
  public static final String REPORT_KEY_9;
  /**
   * Kept exactly as passed to the constructor; these four fields are public and final, so a
   * report's sources are fixed once it is built.
   */
  public final String label;
  public final AppContext appContext;
  public final SettingsHolder settings;
  public final CheckStatusMap statusMap;

  static {
    // Each constant repeats one pattern: decode a fresh array in place, read its bytes as UTF-8,
    // then intern the string so equal keys share one instance.
    Charset charset = StandardCharsets.UTF_8;
    byte[] mRs = {};
    decode(mRs, new byte[]{});
    REPORT_KEY_1 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_2 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_3 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_4 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_5 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_6 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_7 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_8 = new String(mRs, charset).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    REPORT_KEY_9 = new String(mRs, charset).intern();
  }

  public SecurityReport(AppContext appContext, SettingsHolder settings, CheckStatusMap statusMap, String label, boolean hasAppId) {
    // The superclass gets only the context and the hasAppId flag; the other sources are stored
    // here for toJson.
    super(appContext, hasAppId);
    this.appContext = appContext;
    this.settings = settings;
    this.statusMap = statusMap;
    this.label = label;
  }


  @Override
  public JSONObject toJson() throws JSONException {
    // Entries are added to the superclass's object, and JSONObject.put overwrites, so a key
    // decoded here that matches one already written replaces that value.
    JSONObject json = super.toJson();

    byte[] mRs = {};
    decode(mRs, new byte[]{});
    String key1 = new String(mRs, StandardCharsets.UTF_8).intern();
    json.put(key1, InfoSerializer.buildJson(appContext));

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key2 = new String(mRs, StandardCharsets.UTF_8).intern();
    json.put(key2, DataMapper.toJson(settings));

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key3 = new String(mRs, StandardCharsets.UTF_8).intern();
    json.put(key3, statusMap.toJson());

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key5 = new String(mRs, StandardCharsets.UTF_8).intern();
    json.put(key5, this.appContext.getSessionId());

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key6 = new String(mRs, StandardCharsets.UTF_8).intern();
    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String val2 = new String(mRs, StandardCharsets.UTF_8).intern();
    // Unlike the other entries, this value comes from decode rather than from the context or
    // settings.
    json.put(key6, val2);

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key7 = new String(mRs, StandardCharsets.UTF_8).intern();
    // getThreatInfo() is called on each use; getTag reads the same package name.
    json.put(key7, this.appContext.getThreatInfo().getPackageName());

    mRs = new byte[]{};
    decode(mRs, new byte[]{});
    String key9 = new String(mRs, StandardCharsets.UTF_8).intern();
    json.put(key9, this.appContext.getWatcherMail());

    return json;
  }

  public String getTag() {
    byte[] mRs = {};
    decode(mRs, new byte[]{});
    String tagBase = new String(mRs, StandardCharsets.UTF_8).intern();
    // The tag is the decoded prefix followed directly by the package name, with no separator
    // added.
    return tagBase + this.appContext.getThreatInfo().getPackageName();
  }

  /**
   * Decodes the input bytes in place with the given key.
   */
  private static void decode(byte[] input, byte[] key) {
    // Runs as a state machine. Each pass derives a switch value from state, and state is reset
    // before the switch, so any case that breaks or hits default continues with that reset value.
    // Only the return case leaves the loop. Work is done in place, with arr aliasing input and ptr
    // aliasing key.
    int state = 1516727821;
    int pos = 0;
    int idx = 0;
    int tail = 0;
    byte[] arr = null;
    byte[] ptr = null;

    while (true) {
      int w = state;
      int high = (w & 0x1000000) * (w | 0x1000000)
          + (w & 0xFEFFFFFF) * (~w & 0x1000000);
      int shifted = w >>> 8;
      int andA = 0x26CC2060;
      int comb = MathUtils.combine(andA & ~high & shifted,
          shifted,
          high,
          (high | andA) & shifted);
      comb = (comb ^ 0x264C5215) + (comb & 0x264C5215) * 2;

      state = -365117735;
      int flag = 1;

      // The dispatch value depends on state alone, so each assignment to state picks the next
      // case.
      switch (~comb + (comb | 1) * 2 ^ 0x3962F1EF) {
        case -1896910703: {
          // The index reduces to length - idx, because (a ^ b) + 2(a & b) equals a + b. The stored
          // 2(b2 | b1) - (b2 ^ b1) equals b1 + b2, so this key byte becomes the wrapped byte sum,
          // which changes key itself.
          int length = arr.length;
          int negIdx = 0 - idx;
          int target = (length ^ negIdx) + (length & negIdx) * 2;
          byte b1 = ptr[target];
          int length1 = arr.length;
          int posIdx = 0 - negIdx;
          int combined = posIdx | length1;
          byte b2 = ptr[IndexMath.combine(posIdx, 2, combined, length1 ^ posIdx ^ combined)];
          ptr[target] = (byte) ((byte) ((byte) 2 * (byte) (b2 | b1)) - (byte) (b2 ^ b1));
          state = -746753280;
          continue;
        }

        case -1725904394: {
          // tail is the count of bytes left after the last whole four-byte word. The compare's
          // sign bit is 1 only when tail is below 1, that is, zero.
          tail = arr.length % 4;
          if ((Long.compare(tail, 1L) >>> 31 & 1) != 0) {
            state = -458924450;
            continue;
          }
          break;
        }

        case -1399959314: {
          // Handles one four-byte word. The same four indices are read from key and from data,
          // each side is assembled into an int, and the result is written back byte by byte, with
          // the lowest byte at pos and the highest at hiIndex.
          int hiIndex = MathUtils.combine(0xB82B9FA4 & pos, pos, 3, 0xB82B9FA7 & pos);
          byte keyHiByte = ptr[hiIndex];
          int keyHigh = (keyHiByte & 0x1000000) * (keyHiByte | 0x1000000)
              + (keyHiByte & 0xFEFFFFFF) * (~keyHiByte & 0x1000000);
          int prevPos = pos - 1;
          int midIndex = prevPos - (pos | 0xFFFFFFFD);
          int keyMidByte = ptr[midIndex] & 0xFF;
          int keyMid = keyMidByte * (~keyMidByte & 0x10000);
          int keyUpper = ShiftMath.sum(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
          int lowIndex = prevPos - (pos | 0xFFFFFFFE);
          int keyLowByte = ptr[lowIndex] & 0xFF;
          int keyLow = keyLowByte * (~keyLowByte & 0x100);
          int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
          int keyLast = ptr[pos] & 0xFF;
          int keyWord = ShiftMath.sum(keyPartial, keyLast, 1, -1 - keyPartial | -1 - keyLast);

          byte dataHiByte = arr[hiIndex];
          int dataHigh = (dataHiByte & 0x1000000) * (dataHiByte | 0x1000000)
              + (dataHiByte & 0xFEFFFFFF) * (~dataHiByte & 0x1000000);
          int dataMidByte = arr[midIndex] & 0xFF;
          int dataUpper = (dataMidByte * (~dataMidByte & 0x10000) & ~dataHigh) + dataHigh;
          int dataLowByte = arr[lowIndex] & 0xFF;
          int dataLow = dataLowByte * (~dataLowByte & 0x100);
          int dataPartial = ~((~dataLow | 0x3652D953 | dataUpper) - (0x3652D953 & dataLow | dataUpper));
          int dataLast = arr[pos] & 0xFF;
          int dataWord = ~((~dataPartial | 0x557285B4 | dataLast) - (0x557285B4 & dataPartial | dataLast));

          double d = keyWord;
          // Every comparison with NaN is false, so the ternary yields 1. Then 1 >>> 31 is 0, and
          // rotated equals keyWord.
          int rotated = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
          int mixedKey = -1254002618 - (rotated & 2 | -1672003491 - rotated);
          // mixedKey + dataWord - 2(mixedKey & dataWord) is mixedKey ^ dataWord, so the data word
          // is XORed with the key-derived word.
          int word = mixedKey + dataWord - (mixedKey & dataWord) * 2;
          arr[pos] = (byte) word;
          arr[lowIndex] = (byte) (word >>> 8);
          arr[midIndex] = (byte) (word >>> 16);
          arr[hiIndex] = (byte) (word >>> 24);

          // This is pos + 4, because (a ^ b) + 2(a & b) equals a + b; for example, pos 0 becomes
          // 4.
          pos = (pos ^ 4) + (pos & 4) * 2;
          int length = arr.length;
          int negRem = 0 - arr.length % 4;
          long bound = BoundMath.combine(0, length & 2 | MaskMath.combine(negRem, -4, 1, length), negRem * 3, 1);
          // The compare's sign bit is 1 only when pos is below bound, which selects another word.
          // Otherwise control moves on to the tail.
          int more = Long.compare(pos, bound) >>> 31 & 1;
          state = more != 0 ? -1605440657 : -365117735;
          if (more != 0) {
            continue;
          }

          state = -169475207;
          continue;
        }

        // The only exit from the loop.
        case -1135475043:
          return;

        case 180635757: {
          int t = input.length;
          int negRem = 0 - input.length % 4;
          // Chooses the next state from the input length and its remainder mod 4, then binds the
          // working aliases and starts pos at 0.
          if ((t ^ ~negRem) + (t | negRem) * 2 + 1 <= 0) {
            flag = 0;
          }
          state = flag != 0 ? -1605440657 : -365117735;
          if (flag == 0) state = -169475207;

          ptr = key;
          arr = input;
          pos = 0;
          continue;
        }

        case 511524454: {
          int length = arr.length;
          int negIdx = 0 - idx;
          int posIdx = 0 - negIdx;
          int length1 = arr.length;
          // Both read indices equal length - idx: (a | b)·2 - (a ^ b) and (a ^ b) + 2(a & b) are
          // each a + b, with b = -idx. The written index is also length - idx.
          byte dataByte = arr[(length1 | negIdx) * 2 - (length1 ^ negIdx)];
          int length2 = arr.length;
          byte keyByte = ptr[(negIdx ^ length2) + (length2 & negIdx) * 2];
          // keyByte - dataByte + 2(~keyByte & dataByte) equals keyByte ^ dataByte, so this tail
          // byte is XORed with the key byte at the same index; for example, 0x0F and 0x3C give
          // 0x33.
          arr[(length ^ posIdx) - (~length & posIdx) * 2] =
              (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                  + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));

          tail = StepMath.combine(idx, 3, ~idx * 2, 1);
          // Stays in the tail loop only while idx is below 2.
          if ((Long.compare(idx, 2L) >>> 31 & 1) != 0) {
            state = -458924450;
            continue;
          }
          break;
        }

        case 961838909: {
          int lenIdx = arr.length;
          int t = 0 - tail;
          double f = (byte) ptr[(lenIdx | t) - (0x9DAB291 & ~t & lenIdx)
              + ((t | 0x9DAB291) & lenIdx)];
          // Comparing f with NaN always yields 1, so flag stays 1 and the next state is
          // -746753280.
          if ((f < Double.NaN ? -1 : f == Double.NaN ? 0 : 1) <= -1) {
            flag = 0;
          }

          if (flag == 0) {
            state = 1093626513;
          }
          if (flag != 0) {
            state = -746753280;
          }
          idx = tail;
          continue;
        }

        default:
          break;
      }
      // Reached after a break or default; the same value was already set before the switch.
      state = -365117735;
    }
  }

}
