/*
 * Wraps a HashedPreferenceStore holding a name, a description and a public key under fixed key
 * names. Name and description strings are stored as given. The key is stored as Base64 of its
 * encoded bytes and rebuilt through a KeyFactory with an X509EncodedKeySpec. Each accessor
 * rebuilds its key name at call time from a byte literal passed through decodeLiteral, and each
 * getter checks contains before loading, so it returns null when the entry is absent.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyStore {
  public static final String KEY_FLAG;
  public static final String KEY_TOKEN;
  public static final String KEY_PUBLIC;

  public final HashedPreferenceStore store;

  static {
    // Builds the three public key-name constants once at class load, each as an interned UTF-8
    // string from a byte literal passed through decodeLiteral.
    final byte[] flagKeyBytes = {  };
    decodeLiteral(flagKeyBytes, new byte[] { });
    KEY_FLAG = new String(flagKeyBytes, StandardCharsets.UTF_8).intern();
    final byte[] tokenKeyBytes = {  };
    decodeLiteral(tokenKeyBytes, new byte[] { });
    KEY_TOKEN = new String(tokenKeyBytes, StandardCharsets.UTF_8).intern();
    final byte[] publicKeyBytes = {  };
    decodeLiteral(publicKeyBytes, new byte[] { });
    KEY_PUBLIC = new String(publicKeyBytes, StandardCharsets.UTF_8).intern();
  }

  public PublicKeyStore(Context context) {
    // Each instance owns its own HashedPreferenceStore, and this class caches nothing, so every
    // accessor call goes straight to the store.
    store = new HashedPreferenceStore(context);
  }

  /**
   * Reports only whether an entry exists under this accessor's key name; the value is never
   * loaded.
   */
  public boolean hasName() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    return store.contains(new String(keyBytes, StandardCharsets.UTF_8).intern());
  }

  public boolean hasDescription() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    return store.contains(new String(keyBytes, StandardCharsets.UTF_8).intern());
  }

  /**
   * The contains check alone decides absence, and load is called only once an entry is known to be
   * present.
   */
  public String getName() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    if (!store.contains(new String(keyBytes, StandardCharsets.UTF_8).intern())) {
      return null;
    }
    final byte[] loadKeyBytes = {  };
    decodeLiteral(loadKeyBytes, new byte[] { });
    return store.load(new String(loadKeyBytes, StandardCharsets.UTF_8).intern());
  }

  public String getDescription() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    if (!store.contains(new String(keyBytes, StandardCharsets.UTF_8).intern())) {
      return null;
    }
    final byte[] loadKeyBytes = {  };
    decodeLiteral(loadKeyBytes, new byte[] { });
    return store.load(new String(loadKeyBytes, StandardCharsets.UTF_8).intern());
  }

  /**
   * Returns null both when nothing is stored and when the stored bytes cannot be turned into a
   * key.
   */
  public PublicKey getPublicKey() {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    if (!store.contains(new String(keyBytes, StandardCharsets.UTF_8).intern())) {
      return null;
    }
    final byte[] loadKeyBytes = {  };
    decodeLiteral(loadKeyBytes, new byte[] { });
    // Decoding sits outside the try, so stored text that is not valid Base64 throws to the caller
    // instead of yielding null.
    byte[] bx =
        Base64.decode(
            store.load(new String(loadKeyBytes, StandardCharsets.UTF_8).intern()),
            Base64.NO_WRAP);
    try {
      final byte[] algorithmBytes = {  };
      decodeLiteral(algorithmBytes, new byte[] { });
      // The algorithm name also comes from decodeLiteral; an unknown algorithm or bytes that do
      // not fit the spec throw and are turned into null below.
      KeyFactory keyFactory = KeyFactory.getInstance(new String(algorithmBytes, StandardCharsets.UTF_8).intern());
      return keyFactory.generatePublic(new X509EncodedKeySpec(bx));
    } catch (Exception eg) {
      return null;
    }
  }

  /**
   * Overwrites any earlier value, and the string goes to the store unchanged.
   */
  public void setName(String name) {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    store.save(new String(keyBytes, StandardCharsets.UTF_8).intern(), name);
  }

  public void setDescription(String description) {
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    store.save(new String(keyBytes, StandardCharsets.UTF_8).intern(), description);
  }

  public void setPublicKey(PublicKey key) {
    // getEncoded supplies the bytes that getPublicKey later wraps in an X509EncodedKeySpec; a null
    // key throws here before anything is saved.
    String b64 = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    final byte[] keyBytes = {  };
    decodeLiteral(keyBytes, new byte[] { });
    store.save(new String(keyBytes, StandardCharsets.UTF_8).intern(), b64);
  }

  // Decodes the data bytes in place with the given key bytes.
  public static void decodeLiteral(byte[] data, byte[] keyBytes) {
    // The same kind of state machine as InstallationStore.decodeLiteral: a selector derived from
    // state picks one step per pass, and only the return case exits. Whole four-byte words are
    // handled first, then the tail bytes.
    byte[] input = data;
    byte[] source = null;
    int tailIndex = 0;
    int wordIndex = 0;
    int tailCount = 0;
    int state = -894652659;
    byte[] target = null;
    while (true) {
      int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
      int shifted = state >>> 8;
      int combined = shifted + mixed - (shifted & mixed);
      int selector = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
      // Reset on every pass; steps that choose between two next states fall back to this value.
      int fallbackState = 145880015;
      state = 1298988808;
      int flag = 1;
      switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
        case -1970406716:
          {
            int length = target.length;
            int negIndex = 0 - tailIndex;
            int notNegIndex = ~negIndex;
            int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((0x23ed3929 | negIndex) & length);
            byte current = source[position];
            int length1 = target.length;
            // (~n ^ L) + (n | L) * 2 + 1 reduces to L + n, so previous is source[length -
            // tailIndex].
            byte previous = source[(notNegIndex ^ length1) + (negIndex | length1) * 2 + 1];
            int negCurrent = (byte) 0 - (byte) current;
            // 2*(a & ~b) - (a ^ b) equals a - b, so this stores previous + current as a byte into
            // the caller's key array.
            source[position] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
            state = -34715366;
            continue;
          }
        case -1882653318:
          {
            // Because wordIndex is always a multiple of four, index3 works out to wordIndex + 3
            // and index2 to wordIndex + 2; for example 8 gives 11 and 10.
            int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
            byte sourceByte3 = (byte) source[index3];
            int sourceHigh3 = (sourceByte3 & 0x1000000) * (sourceByte3 | 0x1000000) + (sourceByte3 & 0xfeffffff) * (~sourceByte3 & 0x1000000);
            int index2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
            int sourceByte2 = source[index2] & 0xff;
            int sourceHigh2 = sourceByte2 * (~sourceByte2 & 0x10000);
            int sourceUpper = ~((sourceHigh3 | (~sourceHigh2 | 0x45bca602)) - (0x45bca602 & sourceHigh2 | sourceHigh3));
            int index1 = IndexCombiner.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
            int sourceByte1 = source[index1] & 0xff;
            int sourcePartial = (~sourceUpper & sourceByte1 * (~sourceByte1 & 0x100)) + sourceUpper;
            int sourceWord = sourcePartial - 1 - (~(source[wordIndex] & 0xff) | sourcePartial);
            byte targetByte3 = (byte) target[index3];
            int targetHigh3 = (targetByte3 & 0x1000000) * (targetByte3 | 0x1000000) + (targetByte3 & 0xfeffffff) * (~targetByte3 & 0x1000000);
            int targetByte2 = target[index2] & 0xff;
            int targetHigh2 = targetByte2 * (~targetByte2 & 0x10000);
            int targetUpper = ~((targetHigh3 | (~targetHigh2 | 0xe56f6087)) - (0xe56f6087 & targetHigh2 | targetHigh3));
            int targetByte1 = target[index1] & 0xff;
            int targetMiddle = targetByte1 * (~targetByte1 & 0x100);
            int targetByte0 = target[wordIndex] & 0xff;
            int targetWord = (targetMiddle + targetUpper - (targetMiddle & targetUpper) & ~targetByte0) + targetByte0;
            double wordValue = sourceWord;
            // A comparison with NaN is never true, so the ternary is 1, 1 >>> 31 is 0, and
            // shiftedWord equals sourceWord.
            int shiftedWord = sourceWord << ((wordValue < Double.NaN ? -1 : wordValue == Double.NaN ? 0 : 1) >>> 31);
            // a + b - 2*(a & b) is a XOR b, combining the key word with the data word.
            int xored = shiftedWord + targetWord - (shiftedWord & targetWord) * 2;
            int decoded = 659933421 - (xored & 2 | -1983400303 - xored);
            // The result goes back low byte first: bits 0–7 at wordIndex, then index1, index2 and
            // index3.
            target[wordIndex] = (byte) decoded;
            target[index1] = (byte) (decoded >>> 8);
            target[index2] = (byte) (decoded >>> 16);
            target[index3] = (byte) (decoded >>> 24);
            // (w ^ 4) + (w & 4) * 2 equals w + 4, so this moves to the next word.
            wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
            int length = target.length;
            int negRemainder = 0 - target.length % 4;
            long current = wordIndex;
            // (L ^ n) + (L & n) * 2 equals L + n, so limit is length minus length % 4; a 10-byte
            // array gives 8, leaving two tail bytes.
            long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
            int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
            if (less != 0) {
              fallbackState = 196573321;
            }
            if (less != 0) {
              state = -826922365;
              continue;
            }
            state = fallbackState;
            continue;
          }
        case -625567707:
          return;
        case 172635213:
          {
            int length = target.length;
            int negCount = 0 - tailCount;
            // Reads source[length - tailCount]; as before, the NaN comparison yields 1, so flag
            // stays set.
            double value = (byte) source[(length ^ negCount) + (length & negCount) * 2];
            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
              flag = 0;
            }
            if (flag != 0) {
              state = -34715366;
            } else {
              state = 196573321;
            }
            tailIndex = tailCount;
            continue;
          }
        case 614184219:
          {
            int length = target.length;
            int negIndex = 0 - tailIndex;
            int adjusted = OffsetCombiner.combine(negIndex, -4, 1, length);
            int length1 = target.length;
            // Both index sums reduce to length - tailIndex, so the data byte and key byte come
            // from the same position and are XORed; the write position comes from
            // PositionCombiner.
            byte dataByte = target[(length1 ^ negIndex) + (length1 & negIndex) * 2];
            int length2 = target.length;
            int posIndex = 0 - negIndex;
            byte keyByte = source[(~posIndex & length2) * 2 - (length2 ^ posIndex)];
            target[PositionCombiner.combine(0, length & 2 | adjusted, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                    - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
            // 0xebda5001 and 0x1425affe are bitwise complements, and (x | t) + (~x | t) equals t -
            // 1, so the tail counter steps down by one: tailIndex 3 gives 2.
            tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
            long current = tailIndex;
            long limit = 2;
            // Once tailIndex is below 2, this step breaks out, and the state is reset after the
            // switch.
            int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
            if (less != 0) {
              state = 196573321;
            }
            if (less != 0) {
              break;
            }
            continue;
          }
        case 835516413:
          {
            int length = data.length;
            // remainder is length % 4, and (L ^ r) - (~L & r) * 2 equals L - r, the word-aligned
            // length; arrays shorter than four bytes give zero, clear flag and take fallbackState
            // instead of the word step.
            int remainder = 0 - (0 - data.length % 4);
            if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
              flag = 0;
            }
            if (flag != 0) {
              fallbackState = 196573321;
            }
            if (flag != 0) {
              state = -826922365;
            } else {
              state = fallbackState;
            }
            // source and target alias keyBytes and data, so both caller arrays change in place,
            // and keyBytes must be at least as long as data.
            source = keyBytes;
            target = input;
            wordIndex = 0;
            continue;
          }
        case 1888416065:
          {
            // tailCount is the number of bytes after the last whole word, 0 to 3; when it is 0,
            // this step breaks out.
            tailCount = target.length % 4;
            long current = tailCount;
            long limit = 1;
            int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
            if (less != 0) {
              state = 196573321;
            }
            if (less != 0) {
              break;
            }
            continue;
          }
        default:
          // Any selector no case matches moves to this state.
          state = 196573321;
          continue;
      }
      state = -518432968;
    }
  }
}
