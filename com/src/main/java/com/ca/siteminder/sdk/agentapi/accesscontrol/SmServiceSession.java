package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.List;

/**
 * A session that also carries the end user's attributes.
 */
public class SmServiceSession extends SmSessionDef
{
    private List m_endUserAttributes = null;

    public SmServiceSession(int idleTimeout, int maxTimeout, int currentServerTime, int sessionStartTime,
            int sessionLastTime, String id, String spec)
    {
        super(idleTimeout, maxTimeout, currentServerTime, sessionStartTime, sessionLastTime, id, spec);
    }

    public List getAllEndUserAttributes()
    {
        return m_endUserAttributes;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setAllEndUserAttributes(List endUserAttributes)
    {
        m_endUserAttributes = endUserAttributes;
    }
}
