package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.SecureRandom;

/**
 * Process-wide secure random numbers.
 */
public class SmSecureRandom
{
    private static final SecureRandom c_random = new SecureRandom();

    private SmSecureRandom()
    {
    }

    public static int nextInt()
    {
        return c_random.nextInt();
    }

    /** A number from 0 (inclusive) to bound (exclusive). */
    public static int nextInt(int bound)
    {
        return c_random.nextInt(bound);
    }
}
