/*
 * Holds eight strings describing an agent instance. The constructor stores them exactly as given,
 * without checks, so any of them may be null or empty, and the getters return them unchanged; with
 * no setters, they never change after construction.
 */
package talbevel.siteminder.javaagent;

/**
 * Describes the agent instance that reports to the Policy Server.
 */
public class AgentInstanceDef
{
    private String m_agentProductType;
    private String m_agentProductVersion;
    private String m_agentProductSubtype;
    private String m_agentProductOStype;
    private String m_agentIdFile;
    private String m_acoName;
    private String m_hcoName;
    /**
     * Kept as the text passed in; nothing in this class parses it or maps it to the numeric
     * Fips140Mode modes.
     */
    private String m_fipsMode;

    /**
     * Every parameter is a String, so two swapped arguments still compile; the parameters follow
     * the field order above.
     */
    public AgentInstanceDef( String agentProductType, String agentProductVersion, String agentProductSubtype,
            String agentProductOStype, String agentIdFile, String acoName, String hcoName, String fipsMode )
    {
        m_agentProductType = agentProductType;
        m_agentProductVersion = agentProductVersion;
        m_agentProductSubtype = agentProductSubtype;
        m_agentProductOStype = agentProductOStype;
        m_agentIdFile = agentIdFile;
        m_acoName = acoName;
        m_hcoName = hcoName;
        m_fipsMode = fipsMode;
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
}
