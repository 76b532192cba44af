package com.ca.siteminder.sdk.agentapi.services;

/**
 * A request to a tunnel service on the Policy Server: the library, the function, an optional
 * parameter and the data.
 */
public class SmTunnelServiceRequest
{
    private String m_library;
    private String m_function;
    private String m_parameter;
    private byte[] m_data;

    /**
     * @param parameter - Optional (can be null).
     */
    public SmTunnelServiceRequest(String library, String function, String parameter, byte[] data)
    {
        m_library = library;
        m_function = function;
        m_parameter = parameter;
        m_data = data;
    }

    public String getLibrary()
    {
        return m_library;
    }

    public String getFunction()
    {
        return m_function;
    }

    public String getParameter()
    {
        return m_parameter;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public void setData(byte[] data)
    {
        m_data = data;
    }
}
