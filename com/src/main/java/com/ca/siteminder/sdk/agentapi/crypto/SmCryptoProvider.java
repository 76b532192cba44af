package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The classic (non-FIPS) cipher "RC2/HmacSHA1": RC2/CBC/PKCS5Padding encryption with an
 * HmacSHA1 integrity tag. A message is IV (8 bytes) || cipher text || HmacSHA1 tag (20 bytes)
 * over IV and cipher text, as Base64 text when the provider was made for text.
 */
public class SmCryptoProvider
{
    public static final String RC2_HMACSHA1 = "RC2/HmacSHA1";

    private static final int IV_LENGTH = 8;
    private static final int TAG_LENGTH = 20;
    private static final SecureRandom c_random = new SecureRandom();

    private final String m_provider;
    private final boolean m_text;
    private SecretKeySpec m_cipherKey;
    private SecretKeySpec m_macKey;
    private byte[] m_iv;
    private int m_strength;

    private SmCryptoProvider(String provider, boolean text)
    {
        m_provider = provider;
        m_text = text;
    }

    /** The digest of data with the named algorithm, e.g. "SHA-1". */
    public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * @param transform only "RC2/HmacSHA1" is known
     * @param provider  name of the JCE provider to use, or null for the default one
     * @param text      true: encrypt gives and decrypt takes Base64 text; false: raw bytes
     */
    public static SmCryptoProvider getInstance(String transform, String provider, boolean text)
        throws SmCryptoProviderException
    {
        if (!RC2_HMACSHA1.equals(transform))
        {
            throw new SmCryptoProviderException(new NoSuchAlgorithmException(transform));
        }
        return new SmCryptoProvider(provider, text);
    }

    /**
     * @param cipherKey  RC2 key
     * @param macKey     HmacSHA1 key
     * @param iv         8-byte IV for every message, or null for a new random IV per message
     * @param strength   RC2 key length and effective key bits (e.g. 128)
     * @param deriveKeys true: the RC2 and HMAC keys are SHA-256 hashes of the given keys, each
     *                   with its own prefix, so that one key can safely serve both
     */
    public void init(byte[] cipherKey, byte[] macKey, byte[] iv, int strength, boolean deriveKeys)
    {
        byte[] rc2 = cipherKey;
        byte[] hmac = macKey;
        if (deriveKeys)
        {
            rc2 = Arrays.copyOf(hash("RC2", cipherKey), strength / 8);
            hmac = hash("HmacSHA1", macKey);
        }
        m_cipherKey = new SecretKeySpec(rc2, "RC2");
        m_macKey = new SecretKeySpec(hmac, "HmacSHA1");
        m_iv = iv;
        m_strength = strength;
    }

    public byte[] encrypt(byte[] input) throws SmCryptoProviderException
    {
        try
        {
            byte[] iv = m_iv;
            if (iv == null)
            {
                iv = new byte[IV_LENGTH];
                c_random.nextBytes(iv);
            }
            Cipher cipher = cipher();
            cipher.init(Cipher.ENCRYPT_MODE, m_cipherKey, new RC2ParameterSpec(m_strength, iv));
            byte[] body = cipher.doFinal(input);
            byte[] out = new byte[IV_LENGTH + body.length + TAG_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            System.arraycopy(tag(out, IV_LENGTH + body.length), 0, out, IV_LENGTH + body.length, TAG_LENGTH);
            return m_text ? Base64.getEncoder().encode(out) : out;
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    /** Throws SmCryptoProviderException when the input is malformed, changed or made with another key. */
    public byte[] decrypt(byte[] input) throws SmCryptoProviderException
    {
        try
        {
            byte[] data = m_text ? Base64.getDecoder().decode(input) : input;
            int bodyLength = data.length - IV_LENGTH - TAG_LENGTH;
            if (bodyLength <= 0)
            {
                throw new AEADBadTagException("Encrypted data too short");
            }
            byte[] expected = tag(data, IV_LENGTH + bodyLength);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, IV_LENGTH + bodyLength, data.length)))
            {
                throw new AEADBadTagException("Integrity check failed");
            }
            Cipher cipher = cipher();
            cipher.init(Cipher.DECRYPT_MODE, m_cipherKey,
                    new RC2ParameterSpec(m_strength, Arrays.copyOf(data, IV_LENGTH)));
            return cipher.doFinal(data, IV_LENGTH, bodyLength);
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
        catch (IllegalArgumentException e)
        {
            // not Base64 text
            throw new SmCryptoProviderException(e);
        }
    }

    private Cipher cipher() throws GeneralSecurityException
    {
        return m_provider == null ? Cipher.getInstance("RC2/CBC/PKCS5Padding")
                : Cipher.getInstance("RC2/CBC/PKCS5Padding", m_provider);
    }

    private byte[] tag(byte[] data, int len) throws GeneralSecurityException
    {
        Mac mac = m_provider == null ? Mac.getInstance("HmacSHA1") : Mac.getInstance("HmacSHA1", m_provider);
        mac.init(m_macKey);
        mac.update(data, 0, len);
        return mac.doFinal();
    }

    private static byte[] hash(String prefix, byte[] key)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(prefix.getBytes("UTF-8"));
            return md.digest(key);
        }
        catch (Exception e)
        {
            // SHA-256 and UTF-8 are part of every Java runtime
            throw new IllegalStateException(e);
        }
    }
}
