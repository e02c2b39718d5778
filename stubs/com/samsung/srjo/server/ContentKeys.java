/*
 * Stand-in for the content server (not part of the app): how the ContentServer stand-in locks
 * paid media to one request of one user. Each grant (one item token) gets a random content key
 * and nonce; the media goes out as a 14-byte header and the AES/CTR body the app's decrypting
 * data source reads (counter = nonce << 32, plus 2, plus the block), and the key and nonce go out
 * as hex, AES/CBC-encrypted (after a random 16-byte IV, Base64) with a PBKDF2 (HMAC-SHA1) key of
 * the passphrase SHA-1(itemToken + SHA-1(user's e-mail)) and the app's signing key hash as salt.
 */
package com.samsung.srjo.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class ContentKeys {

    private static final int HEADER_LENGTH = 14;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The item a token was granted for, and the key and nonce its media is locked with. */
    final String itemId;
    final byte[] key = new byte[16];
    final byte[] nonce = new byte[8];

    ContentKeys(String itemId) {
        this.itemId = itemId;
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(nonce);
    }

    /** The header and the encrypted body of the plain media. */
    byte[] lock(byte[] plain) throws GeneralSecurityException {
        byte[] counter = new BigInteger(1, nonce).shiftLeft(32).add(BigInteger.valueOf(2)).toByteArray();
        byte[] iv = new byte[16];
        int from = Math.max(0, counter.length - 16);
        System.arraycopy(counter, from, iv, 16 - (counter.length - from), counter.length - from);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] out = new byte[HEADER_LENGTH + plain.length];
        System.arraycopy(cipher.doFinal(plain), 0, out, HEADER_LENGTH, plain.length);
        return out;
    }

    /** The "key" member of the answer, for the request's token and the user's e-mail. */
    String wrappedKey(String itemToken, String email, String keyHash) throws GeneralSecurityException {
        return wrap(key, itemToken, email, keyHash);
    }

    /** The "iv" member: the nonce, wrapped the same way. */
    String wrappedNonce(String itemToken, String email, String keyHash) throws GeneralSecurityException {
        return wrap(nonce, itemToken, email, keyHash);
    }

    private static String wrap(byte[] value, String itemToken, String email, String keyHash) throws GeneralSecurityException {
        String passphrase = sha1Hex(itemToken + sha1Hex(email));
        byte[] hex = hex(value).getBytes(StandardCharsets.US_ASCII);
        // zero bytes pad the hex text to whole blocks
        byte[] plain = Arrays.copyOf(hex, (hex.length + 15) / 16 * 16);
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), keyHash.getBytes(StandardCharsets.UTF_8), 1000, 128);
        byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String sha1Hex(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
