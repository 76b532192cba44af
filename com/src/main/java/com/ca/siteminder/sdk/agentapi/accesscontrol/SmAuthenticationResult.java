package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of login, validate and validateServiceToken.
 */
public class SmAuthenticationResult extends SmAgentApiResult
{
    private int          m_reason = 0;
    private SmSessionDef m_sessionDef = null;
    private boolean      m_challenge = false;

    /**
     * A result without attributes or session.
     */
    public SmAuthenticationResult(boolean success)
    {
        super(success, null);
    }

    /**
     * @param challenge - true when the server asks for more credentials.
     */
    public SmAuthenticationResult(boolean success, List attributes, int reason, SmSessionDef sessionDef,
            boolean challenge)
    {
        super(success, attributes);
        m_reason = reason;
        m_sessionDef = sessionDef;
        m_challenge = challenge;
    }

    public int getReason()
    {
        return m_reason;
    }

    public SmSessionDef getSessionDef()
    {
        return m_sessionDef;
    }

    /**
     * True when the server challenged the user instead of answering yes or no.
     */
    public boolean isCallNotCompleted()
    {
        return m_challenge;
    }
}
