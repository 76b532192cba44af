package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;

import java.util.List;

/**
 * What a connection needs: the Policy Server clusters, the host name and shared secret, the pool
 * sizes, the request timeout and the failover settings. The shared secret is written back when the
 * server hands out a new one.
 */
public class SmInitDef
{
    private SmConfigFile m_smConfigFile;
    private List m_clusters;
    private String m_hostName;
    private String m_sharedSecret;
    private int m_maxConnections;
    private int m_defaultConnections;
    private int m_connectionIncrement;
    private int m_timeout;
    private boolean m_failover;
    private int m_failoverThreshold;
    private int m_cryptoOpMode = 0;

    /**
     * @param hostConfig the host config file that keeps the shared secret; may be null.
     * @param clusters a List of clusters, each a List of "address:port" strings.
     * @param minConnections the connections opened per server at start.
     * @param connectionStep the connections added per server when none is free.
     * @param timeout the request timeout in seconds.
     * @param failover true to use the first server of a cluster that works, false to take the
     * servers of a cluster in turn.
     * @param failoverThreshold the percentage of a cluster's servers that must be up for the
     * cluster to be used rather than the next one.
     * @param reserved unused; every caller passes null.
     */
    public SmInitDef(SmConfigFile hostConfig, List clusters, String hostName, String sharedSecret,
        int maxConnections, int minConnections, int connectionStep, int timeout, boolean failover,
        int failoverThreshold, Object reserved)
    {
        m_smConfigFile = hostConfig;
        m_clusters = clusters;
        m_hostName = hostName;
        m_sharedSecret = sharedSecret;
        m_maxConnections = maxConnections;
        m_defaultConnections = minConnections;
        m_connectionIncrement = connectionStep;
        m_timeout = timeout;
        m_failover = failover;
        m_failoverThreshold = failoverThreshold;
    }

    public SmConfigFile getSmConfigFile()
    {
        return m_smConfigFile;
    }

    public List getClusters()
    {
        return m_clusters;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public String getSharedSecret()
    {
        return m_sharedSecret;
    }

    public void setSharedSecret(String sharedSecret)
    {
        m_sharedSecret = sharedSecret;
    }

    public int getMaxConnections()
    {
        return m_maxConnections;
    }

    /**
     * @return the constructor's minConnections.
     */
    public int getDefaultConnections()
    {
        return m_defaultConnections;
    }

    /**
     * @return the constructor's connectionStep.
     */
    public int getConnectionIncrement()
    {
        return m_connectionIncrement;
    }

    /**
     * @return the request timeout in seconds.
     */
    public int getTimeout()
    {
        return m_timeout;
    }

    public boolean isFailOver()
    {
        return m_failover;
    }

    public int getFailOverThreshold()
    {
        return m_failoverThreshold;
    }

    /**
     * @return the crypto (FIPS) mode; 0 means unset.
     */
    public int getCryptoOpMode()
    {
        return m_cryptoOpMode;
    }

    public void setCryptoOpMode(int cryptoOpMode)
    {
        m_cryptoOpMode = cryptoOpMode;
    }
}
