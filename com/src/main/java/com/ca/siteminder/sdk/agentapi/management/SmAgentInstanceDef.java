/*
 * Holds the agent instance data for the periodic report. The product fields, id file, ACO and HCO
 * names and crypto mode are fixed by the constructor. The GUID, OS type, host name, IP address
 * list and interval can also be changed later through setters. Each string passes through nonNull
 * on the way in, while the interval defaults to 24 and is stored as given.
 */
package com.ca.siteminder.sdk.agentapi.management;

/**
 * The agent instance data sent with the periodic agent instance report. No getter returns null:
 * a null argument becomes "".
 */
public class SmAgentInstanceDef
{
    // Default report interval in seconds
    private static final long DEFAULT_AIHI = 24L;

    /**
     * Starts as "" because the constructor takes no GUID; only setAgentGuid fills it, so a report
     * built before that call carries an empty GUID.
     */
    private String m_agentGuid = "";
    private String m_agentProductType;
    private String m_agentProductVersion;
    private String m_agentProductSubtype;
    private String m_agentProductOStype;
    private String m_agentIdFile;
    private String m_acoName;
    private String m_hcoName;
    private String m_fipsMode;
    /**
     * The host name and IP address list, like the GUID, have no constructor parameter, so they
     * start as "" to keep the no-null rule until their setters run.
     */
    private String m_hostName = "";
    private String m_systemIPAddresses = "";
    private long   m_aihi = DEFAULT_AIHI;

    public SmAgentInstanceDef(String agentProductType, String agentProductVersion, String agentProductSubtype,
            String agentProductOStype, String agentIdFile, String acoName, String hcoName, String fipsMode)
    {
        m_agentProductType = nonNull(agentProductType);
        m_agentProductVersion = nonNull(agentProductVersion);
        m_agentProductSubtype = nonNull(agentProductSubtype);
        m_agentProductOStype = nonNull(agentProductOStype);
        m_agentIdFile = nonNull(agentIdFile);
        m_acoName = nonNull(acoName);
        m_hcoName = nonNull(hcoName);
        m_fipsMode = nonNull(fipsMode);
    }

    /**
     * Maps null to "" and returns every other value, including an empty string, unchanged; the
     * constructor and all four string setters route their argument through it.
     */
    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    public String getAgentGuid()
    {
        return m_agentGuid;
    }

    public void setAgentGuid(String agentGuid)
    {
        m_agentGuid = nonNull(agentGuid);
    }

    public String getAgentProductType()
    {
        return m_agentProductType;
    }

    public String getAgentProductVersion()
    {
        return m_agentProductVersion;
    }

    public String getAgentProductSubtype()
    {
        return m_agentProductSubtype;
    }

    public String getAgentProductOStype()
    {
        return m_agentProductOStype;
    }

    public void setAgentProductOStype(String agentProductOStype)
    {
        m_agentProductOStype = nonNull(agentProductOStype);
    }

    public String getAgentIdFile()
    {
        return m_agentIdFile;
    }

    public String getACOName()
    {
        return m_acoName;
    }

    public String getHCOName()
    {
        return m_hcoName;
    }

    public String getFIPSMode()
    {
        return m_fipsMode;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public void setHostName(String hostName)
    {
        m_hostName = nonNull(hostName);
    }

    public String getSystemIPAddresses()
    {
        return m_systemIPAddresses;
    }

    public void setSystemIPAddresses(String systemIPAddresses)
    {
        m_systemIPAddresses = nonNull(systemIPAddresses);
    }

    /**
     * The report interval in seconds.
     */
    public long getAIHI()
    {
        return m_aihi;
    }

    /**
     * No range check is made: zero or a negative interval is stored exactly as given.
     */
    public void setAIHI(long aihi)
    {
        m_aihi = aihi;
    }
}
