/*
 * Encrypts and decrypts text with DES, keyed from a passphrase through PBEWithMD5AndDES. The
 * constructor builds one encrypting Cipher and one decrypting Cipher, and every later call reuses
 * them. encrypt turns the text's UTF-8 bytes into MIME Base64, and decrypt undoes both steps. Two
 * instances made from the same passphrase can therefore read each other's output.
 */
package com.belrelix.trackmania.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * DES encryption of text with a key made from a passphrase. The encrypted form is Base64 text in
 * lines of 76 characters, so it can be read back line by line.
 */
public class DesEncrypter {

    /**
     * The salt and iteration count are fixed, so the derived key depends on the passphrase alone,
     * and that is what lets a separate instance decrypt.
     */
    private static final byte[] SALT = "CNYX1.1!".getBytes(StandardCharsets.US_ASCII);
    private static final int ITERATIONS = 1000;

    private Cipher encipher = null;
    private Cipher decipher = null;

    public DesEncrypter(String passphrase) {
        try {
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passphrase.toCharArray()));
            PBEParameterSpec parameters = new PBEParameterSpec(SALT, ITERATIONS);
            encipher = Cipher.getInstance(key.getAlgorithm());
            encipher.init(Cipher.ENCRYPT_MODE, key, parameters);
            decipher = Cipher.getInstance(key.getAlgorithm());
            decipher.init(Cipher.DECRYPT_MODE, key, parameters);
        } catch (Exception e) {
            throw new IllegalStateException("DES is not available", e);
        }
    }

    public String encrypt(String text) {
        try {
            // doFinal returns the cipher to its initialised state, so the same instance serves the
            // next call. A null text fails inside the try and comes out as
            // IllegalArgumentException.
            return Base64.getMimeEncoder().encodeToString(encipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not encrypt the text", e);
        }
    }

    public String decrypt(String text) {
        try {
            // The MIME decoder skips the line breaks that encrypt inserts. Any failure, such as
            // padding that does not check out, is rethrown as IllegalArgumentException.
            return new String(decipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not decrypt the text", e);
        }
    }
}
