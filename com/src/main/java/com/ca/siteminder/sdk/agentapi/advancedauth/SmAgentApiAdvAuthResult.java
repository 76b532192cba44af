package com.ca.siteminder.sdk.agentapi.advancedauth;

/**
 * The result of storing or deleting a token.
 */
public class SmAgentApiAdvAuthResult
{
    private boolean m_success;

    public SmAgentApiAdvAuthResult( boolean success )
    {
        m_success = success;
    }

    /**
     * True when the token was stored, or when the token to delete was present.
     */
    public boolean isSuccess()
    {
        return m_success;
    }
}
