/*
 * Holds one session's idle and maximum timeouts, server and session times, id and spec, all set
 * once by the constructor. There are no setters, so an instance keeps the values it was built
 * with.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * A user session. Times and timeouts are -1 when the server did not send them.
 */
public class SmSessionDef
{
    /**
     * Any of these ints may be -1 when the server did not send it, so check for it before doing
     * timeout arithmetic.
     */
    private int    m_idleTimeout;
    private int    m_maxTimeout;
    private int    m_currentServerTime;
    private int    m_sessionStartTime;
    private int    m_sessionLastTime;
    private String m_id;
    private String m_spec;

    /**
     * Stores every argument as given: no value is checked, so -1 or any other int passes through
     * unchanged.
     */
    public SmSessionDef(int idleTimeout, int maxTimeout, int currentServerTime, int sessionStartTime,
            int sessionLastTime, String id, String spec)
    {
        m_idleTimeout = idleTimeout;
        m_maxTimeout = maxTimeout;
        m_currentServerTime = currentServerTime;
        m_sessionStartTime = sessionStartTime;
        m_sessionLastTime = sessionLastTime;
        m_id = id;
        m_spec = spec;
    }

    public int getIdleTimeout()
    {
        return m_idleTimeout;
    }

    public int getMaxTimeout()
    {
        return m_maxTimeout;
    }

    public int getCurrentServerTime()
    {
        return m_currentServerTime;
    }

    public int getSessionStartTime()
    {
        return m_sessionStartTime;
    }

    public int getSessionLastTime()
    {
        return m_sessionLastTime;
    }

    public String getId()
    {
        return m_id;
    }

    public String getSpec()
    {
        return m_spec;
    }
}
