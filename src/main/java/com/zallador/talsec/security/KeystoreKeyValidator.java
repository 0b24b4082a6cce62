/*
 * Checks a keystore secret key: isValid defers to the inherited verifyKeyEntry, and
 * isInsideSecureHardware reads the key's KeyInfo and answers whether its security level is one of
 * three secure levels.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

public class KeystoreKeyValidator extends SecretKeyAliasCheck {

    public KeystoreKeyValidator(SecretKeyStoreEntry.KeyParameters parameters, KeyStore store) {
        super(parameters, store);
    }

    @Override
    public boolean isValid() throws CodedException {
        return verifyKeyEntry();
    }

    @Override
    public boolean isInsideSecureHardware() throws CodedException {
        // The cast throws ClassCastException if the stored key is not a SecretKey; verifyKeyInfo
        // runs before the level is read.
        Key key = getKey();
        KeyInfo keyInfo = queryKeyInfo((SecretKey) key);
        verifyKeyInfo(key, keyInfo);
        int securityLevel = keyInfo.getSecurityLevel();
        // SECURITY_LEVEL_SOFTWARE and SECURITY_LEVEL_UNKNOWN give false.
        return (securityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
                || securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                || securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        );
    }
}
