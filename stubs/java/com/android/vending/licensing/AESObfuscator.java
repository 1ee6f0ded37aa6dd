// Stand-in for the Google Play licensing client's com.android.vending.licensing.AESObfuscator (the
// licensing library can't be had here): obfuscates the values a policy keeps in the app's preferences
// with AES, keyed by PBKDF2 from a salt, the application id and the device id, so that they can't be
// read or moved to another device or another preference key.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] bytes = factory.generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).getEncoded();
            mKey = new SecretKeySpec(bytes, 0, 16, "AES");
            mIv = new IvParameterSpec(bytes, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** Obfuscates the value kept under the given preference key. */
    public String obfuscate(String original, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
            return Base64.encodeToString(cipher.doFinal((key + "\n" + original).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** The value that obfuscate made for the given key, or null when obfuscated isn't one. */
    public String unobfuscate(String obfuscated, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            return plain.startsWith(key + "\n") ? plain.substring(key.length() + 1) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
