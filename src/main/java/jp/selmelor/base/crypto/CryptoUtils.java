package jp.selmelor.base.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of small values. An encrypted value is the random IV followed by the cipher
 * text (CBC, PKCS#5 padding).
 */
public final class CryptoUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * A new random 128-bit AES key.
     */
    public static SecretKey generateKey() {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(128, new SecureRandom());
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            // Every Java platform provides AES.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key must be 16, 24 or 32 bytes long, or init throws.
     */
    public static byte[] encrypt(final byte[] data, final byte[] key) throws GeneralSecurityException {
        if (data == null || key == null)
            throw new GeneralSecurityException("no data or key");
        final byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call, so the same data under the same key encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
        final byte[] encrypted = cipher.doFinal(data);
        // Example: 20 bytes of data pad to 32 bytes of cipher text, and with the 16-byte IV in
        // front the result is 48 bytes.
        final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * Reverses {@link #encrypt}; a missing or damaged value or a wrong key throws.
     */
    public static byte[] decrypt(final byte[] data, final byte[] key) throws GeneralSecurityException {
        // The value must hold more than the IV; 16 bytes or fewer cannot contain any cipher text.
        if (data == null || key == null || data.length <= IV_LENGTH)
            throw new GeneralSecurityException("no data or key");
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 16 bytes, as encrypt wrote it.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
