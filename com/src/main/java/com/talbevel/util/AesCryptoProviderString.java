package com.talbevel.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher with text output. The first 16 key bytes are the AES-128 key and the rest (32 bytes
 * for the usual 48-byte key) the HmacSHA256 key. Encrypt gives the Base64 text of
 * IV (16 bytes) || AES/CBC/PKCS5Padding cipher text || HmacSHA256 tag over IV and cipher text.
 */
public class AesCryptoProviderString
{
    private static final int AES_KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int TAG_LENGTH = 32;
    private static final SecureRandom c_random = new SecureRandom();

    private final SecretKeySpec m_aesKey;
    private final SecretKeySpec m_macKey;

    public AesCryptoProviderString(byte[] key)
    {
        m_aesKey = new SecretKeySpec(key, 0, AES_KEY_LENGTH, "AES");
        m_macKey = new SecretKeySpec(key, AES_KEY_LENGTH, key.length - AES_KEY_LENGTH, "HmacSHA256");
    }

    /** Encrypts len bytes of in from off; the result is Base64 text (US-ASCII bytes). */
    public byte[] Encrypt(byte[] in, int off, int len)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            c_random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, m_aesKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(in, off, len);
            byte[] out = new byte[IV_LENGTH + body.length + TAG_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            System.arraycopy(tag(out, IV_LENGTH + body.length), 0, out, IV_LENGTH + body.length, TAG_LENGTH);
            return Base64.getEncoder().encode(out);
        }
        catch (GeneralSecurityException e)
        {
            // AES and HmacSHA256 are part of every Java runtime
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts Base64 text made by Encrypt with the same key. Input that is not such text, was
     * changed, or was made with another key is rejected with UnsupportedEncodingException (the
     * input is not in an encoding this key can read), so callers can try their next key.
     */
    public byte[] Decrypt(byte[] in, int off, int len) throws UnsupportedEncodingException
    {
        byte[] data;
        try
        {
            data = Base64.getDecoder().decode(Arrays.copyOfRange(in, off, off + len));
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedEncodingException("Not an encrypted text");
        }
        int bodyLength = data.length - IV_LENGTH - TAG_LENGTH;
        if (bodyLength <= 0)
        {
            throw new UnsupportedEncodingException("Encrypted text too short");
        }
        try
        {
            byte[] expected = tag(data, IV_LENGTH + bodyLength);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, IV_LENGTH + bodyLength, data.length)))
            {
                throw new UnsupportedEncodingException("Integrity check failed");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, m_aesKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, bodyLength);
        }
        catch (GeneralSecurityException e)
        {
            throw new UnsupportedEncodingException("Cannot decrypt: " + e.getMessage());
        }
    }

    private byte[] tag(byte[] data, int len) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(m_macKey);
        mac.update(data, 0, len);
        return mac.doFinal();
    }
}
