package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The client (user agent) of a request.
 */
public class SmUserAgentDef
{
    private String m_clientIpAddress;

    /**
     * @param clientIpAddress - The client IP address; may be null.
     */
    public SmUserAgentDef(String clientIpAddress)
    {
        m_clientIpAddress = clientIpAddress;
    }

    public String getClientIpAddress()
    {
        return m_clientIpAddress;
    }
}
