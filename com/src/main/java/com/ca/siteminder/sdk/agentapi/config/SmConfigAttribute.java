package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;

/**
 * Describes one configuration attribute: its lower-case name, whether it may hold several values
 * and the format in which SmConfigFile stores it ("" plain, "{AES}" encrypted).
 */
public class SmConfigAttribute
{
    /** Format of a value stored AES-encrypted; the stored text starts with this prefix. */
    public static final String FORMAT_AES = "{AES}";

    private final String m_name;
    private final boolean m_multiValue;
    private volatile String m_format = "";

    public SmConfigAttribute(String name, boolean multiValue)
    {
        m_name = name;
        m_multiValue = multiValue;
    }

    /** The known attribute of that name (compared ignoring case), or null. */
    public static SmConfigAttribute find(String name)
    {
        // Built on each call: the constants may not exist yet while this class is initialised.
        SmConfigAttribute[] all =
        {
            SmAgentApiConstants.SM_CONF_POLICY_SERVER,
            SmAgentApiConstants.SM_CONF_HOST_NAME,
            SmAgentApiConstants.SM_CONF_SHARED_SECRET,
            SmAgentApiConstants.SM_CONF_HOSTCONFIG,
            SmAgentApiConstants.SM_CONF_HOSTCONFIGFILE,
            SmAgentApiConstants.SM_CONF_ENABLE_FAILOVER,
            SmAgentApiConstants.SM_CONF_MAX_SOCKETS_PER_PORT,
            SmAgentApiConstants.SM_CONF_MIN_SOCKETS_PER_PORT,
            SmAgentApiConstants.SM_CONF_NEW_SOCKET_STEP,
            SmAgentApiConstants.SM_CONF_REQUEST_TIMEOUT,
            SmAgentApiConstants.SM_CONF_FIPS_MODE
        };
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].m_name.equalsIgnoreCase(name))
            {
                return all[i];
            }
        }
        return null;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isMultiValue()
    {
        return m_multiValue;
    }

    String getFormat()
    {
        return m_format;
    }

    /**
     * Sets the storage format for later writes: null or "" for plain text, "{AES}" for encrypted.
     */
    public void setFormat(String format) throws SmConfigException
    {
        if (format == null || format.length() == 0)
        {
            m_format = "";
        }
        else if (FORMAT_AES.equals(format))
        {
            m_format = FORMAT_AES;
        }
        else
        {
            throw new SmConfigException(-4, "Unsupported format " + format + " for attribute " + m_name);
        }
    }

    public String toString()
    {
        return m_name;
    }
}
