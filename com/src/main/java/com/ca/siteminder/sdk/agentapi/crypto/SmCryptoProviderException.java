package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * An encryption or decryption failed (code -1); the cause tells why.
 */
public class SmCryptoProviderException extends SmAgentApiException
{
    public SmCryptoProviderException(Throwable cause)
    {
        super(cause);
    }
}
