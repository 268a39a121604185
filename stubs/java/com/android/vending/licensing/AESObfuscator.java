/*
 * Stand-in for a part of the Market Licence Verification Library, which is not part of this
 * project: obfuscates values with AES-GCM under a key made from the salt, the application id and
 * the device id, so that a value is read back only on the device and by the application that
 * stored it, and an altered value is refused.
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "|" + deviceId).getBytes(UTF8));
            key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String obfuscate(String original)
    {
        try {
            // A fresh IV each time, kept in front of the sealed value.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(original.getBytes(UTF8));
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException
    {
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            if (in.length < IV_LENGTH) {
                throw new ValidationException("too short to be obfuscated: " + obfuscated);
            }
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("not Base64: " + obfuscated);
        } catch (GeneralSecurityException e) {
            throw new ValidationException("altered or made under another key: " + obfuscated);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
