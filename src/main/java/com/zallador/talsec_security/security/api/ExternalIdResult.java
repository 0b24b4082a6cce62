package com.zallador.talsec_security.security.api;

import com.zallador.talsec.security.IntArithmetic;
import com.zallador.talsec.security.IntMerge;
import com.zallador.talsec.security.MixMath;

/**
 * Result with a success and an error variant.
 */
public interface ExternalIdResult {

    /**
     * Successful result.
     */
    final class Success implements ExternalIdResult {

    }

    /**
     * Failed result carrying an error message.
     */
    final class Error implements ExternalIdResult {


        public final String errorMsg;


        public Error(final String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * Decodes {@code data} in place using {@code key}: 32 rounds per 4-byte block,
         * the trailing bytes are XORed with the key.
         */
        public static void decode(byte[] data, byte[] key) {
            if (key.length == 0) return; // no key: the data stays as it is
            short[] keyWords = new short[4];
            for (int i = 0; i < 4; i++) {
                keyWords[i] = (short) (key[i * 2] & 0xff ^ (key[i * 2 + 1] & 0xff) << 8);
            }
            int blockEnd = data.length - data.length % 4;
            for (int offset = 0; offset < blockEnd; offset += 4) {
                short low = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
                short high = (short) (data[offset + 2] & 0xff | (data[offset + 3] & 0xff) << 8);
                short sum = -14624;
                for (int round = 0; round < 32; round++) {
                    int left = (short) ((low << 4) + keyWords[2]) ^ low + sum;
                    int right = keyWords[3] + (low >>> 5);
                    int mixed = -IntArithmetic.compute(right | ~left, 2, right - left, 2);
                    high = (short) MixMath.compute(high, 3, -(IntMerge.compute(high, -4, 1, mixed) | mixed & 2), 1);
                    low -= (short) ((high << 4) + keyWords[0]) ^ sum + high ^ (high >>> 5) + keyWords[1];
                    sum -= 40503;
                }
                data[offset] = (byte) (low & 0xff);
                data[offset + 1] = (byte) (low >> 8 & 0xff);
                data[offset + 2] = (byte) (high & 0xff);
                data[offset + 3] = (byte) (high >> 8 & 0xff);
            }
            for (int i = data.length % 4; i > 0; i--) {
                data[data.length - i] = (byte) (data[data.length - i] ^ key[i % 8]);
            }
        }

        public final String getErrorMsg() {
            return errorMsg;
        }

        // This class's own MixMath: its compute differs from the package's.
        private static final class MixMath {
            static int compute(int a, int b, int c, int d) {
                return a * (b + 2) + c;
            }
        }
    }

}
