package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of verifyCredentials.
 */
public class SmVerifyCredsResult extends SmAgentApiResult
{
    private int     m_reason = 0;
    private boolean m_challenge = false;

    /**
     * A result without attributes.
     */
    public SmVerifyCredsResult(boolean success)
    {
        super(success, null);
    }

    public SmVerifyCredsResult(boolean success, List attributes, int reason, boolean challenge)
    {
        super(success, attributes);
        m_reason = reason;
        m_challenge = challenge;
    }

    public int getReason()
    {
        return m_reason;
    }

    /**
     * True when the server challenged the user instead of answering yes or no.
     */
    public boolean isCallNotCompleted()
    {
        return m_challenge;
    }
}
