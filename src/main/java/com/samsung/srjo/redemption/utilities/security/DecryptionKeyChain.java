/*
 * Hands a fixed key and IV, held as hex strings, to code that uses the KeyChain interface,
 * converting each to bytes on every request; the no-argument constructor leaves both fields unset.
 */
package com.samsung.srjo.redemption.utilities.security;

import com.facebook.crypto.keychain.KeyChain;
import com.samsung.srjo.redemption.utilities.Utilities;

public class DecryptionKeyChain implements KeyChain {
    private String decryptionIV;
    private String decryptionKey;

    public DecryptionKeyChain() {
    }

    public DecryptionKeyChain(String key, String iVector) {
        decryptionIV = iVector;
        decryptionKey = key;
    }

    public byte[] getCipherKey() {
        return Utilities.SecurityUtils.hexToBytes(decryptionKey);
    }

    public byte[] getMacKey() {
        return null;
    }

    public byte[] getNewIV() {
        return Utilities.SecurityUtils.hexToBytes(decryptionIV);
    }

    public void destroyKeys() {
    }
}
