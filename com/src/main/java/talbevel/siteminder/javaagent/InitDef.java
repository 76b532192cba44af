package talbevel.siteminder.javaagent;

import java.util.List;
import java.util.Vector;

/**
 * The settings the legacy AgentAPI is initialized with: agent (host) name, shared secret,
 * failover, the Policy Servers and the crypto mode.
 */
public class InitDef
{
    private String m_hostName;
    private String m_sharedSecret;
    private boolean m_failOver;
    /** Negative while unset; the adapter then uses 1 with failover and 0 without. */
    private int m_failOverThreshold = -1;
    /** 0 while unset. */
    private int m_cryptoOpMode = 0;
    private String m_configFileName;
    private List m_servers = new Vector();

    /**
     * @param hostName     the agent (host) name
     * @param sharedSecret the agent's shared secret
     * @param failover     true to use the servers one cluster after another
     * @param server       the first Policy Server; null adds none
     */
    public InitDef( String hostName, String sharedSecret, boolean failover, ServerDef server )
    {
        m_hostName = hostName;
        m_sharedSecret = sharedSecret;
        m_failOver = failover;
        if( server != null )
        {
            m_servers.add( server );
        }
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public void setHostName( String hostName )
    {
        m_hostName = hostName;
    }

    public String getSharedSecret()
    {
        return m_sharedSecret;
    }

    public void setSharedSecret( String sharedSecret )
    {
        m_sharedSecret = sharedSecret;
    }

    public boolean isFailOver()
    {
        return m_failOver;
    }

    public void setFailOver( boolean failOver )
    {
        m_failOver = failOver;
    }

    public int failOverThreshold()
    {
        return m_failOverThreshold;
    }

    public void setFailOverThreshold( int threshold )
    {
        m_failOverThreshold = threshold;
    }

    public int getCryptoOpMode()
    {
        return m_cryptoOpMode;
    }

    public void setCryptoOpMode( int mode )
    {
        m_cryptoOpMode = mode;
    }

    public String getConfigFileName()
    {
        return m_configFileName;
    }

    public void setConfigFileName( String configFileName )
    {
        m_configFileName = configFileName;
    }

    public void addServerDef( ServerDef server )
    {
        m_servers.add( server );
    }

    /**
     * Returns the list of ServerDef objects, in the order they were added.
     */
    public List getServers()
    {
        return m_servers;
    }
}
