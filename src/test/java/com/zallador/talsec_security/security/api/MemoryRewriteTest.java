package com.zallador.talsec_security.security.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MemoryRewriteTest {

    @Test
    public void secretsAreOverwritten() {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        byte[] secret = key.clone();
        MemoryRewrite.rewriteWithRandomness(secret);
        assertFalse(Arrays.equals(key, secret));
        MemoryRewrite.rewriteWithRandomness((byte[]) null); // nothing to wipe

        char[] password = "0123456789!?".toCharArray();
        MemoryRewrite.rewriteWithRandomness(password);
        for (char letter : password) {
            assertTrue(letter >= 'a' && letter <= 'z');
        }
    }
}
