package com.ca.siteminder.sdk.agentapi.advancedauth;

/**
 * An SA response token, to be stored on the Policy Server.
 */
public class SATokenResponse
{
    private byte[] m_data;

    public SATokenResponse( byte[] data )
    {
        m_data = data;
    }

    public byte[] getData()
    {
        return m_data;
    }
}
