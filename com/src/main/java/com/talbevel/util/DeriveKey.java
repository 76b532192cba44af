package com.talbevel.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation with HmacSHA256 in counter mode: block i (from 1) is
 * HMAC(key, i || label || 0x00 || context || outLen * 8), i and the bit length as 4-byte
 * big-endian numbers; the context is a, b and c joined. The blocks are joined and cut to outLen.
 */
public class DeriveKey
{
    /** The purpose of a derived key; its label keeps keys of different purposes apart. */
    public enum DerivationType
    {
        FIPS140_AGENTKEYS("agentkeys");

        private final String m_label;

        DerivationType(String label)
        {
            m_label = label;
        }
    }

    private DeriveKey()
    {
    }

    /**
     * Derives outLen bytes from the first keyLen bytes of key. a, b and c may be null when their
     * length is 0.
     */
    public static byte[] Fips140(DerivationType type, int outLen, byte[] key, int keyLen,
            byte[] a, int aLen, byte[] b, int bLen, byte[] c, int cLen)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
            byte[] label = type.m_label.getBytes("UTF-8");
            byte[] out = new byte[outLen];
            int done = 0;
            for (int i = 1; done < outLen; i++)
            {
                mac.update(int4(i));
                mac.update(label);
                mac.update((byte) 0);
                if (aLen > 0)
                {
                    mac.update(a, 0, aLen);
                }
                if (bLen > 0)
                {
                    mac.update(b, 0, bLen);
                }
                if (cLen > 0)
                {
                    mac.update(c, 0, cLen);
                }
                mac.update(int4(outLen * 8));
                byte[] block = mac.doFinal();
                int n = Math.min(block.length, outLen - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            return out;
        }
        catch (GeneralSecurityException e)
        {
            // HmacSHA256 is part of every Java runtime
            throw new IllegalStateException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] int4(int v)
    {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }
}
