package com.ca.siteminder.sdk.agentapi.advancedauth;

/**
 * An SA request token, as read from the Policy Server.
 */
public class SATokenRequest
{
    private byte[] m_data;

    public SATokenRequest( byte[] data )
    {
        m_data = data;
    }

    public byte[] getData()
    {
        return m_data;
    }
}
