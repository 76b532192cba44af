/*
 * Holds the outcome of audit: the success flag and attributes kept by SmAgentApiResult, plus a
 * reason code and a session definition. All are set in the constructor, and no method changes them
 * afterwards.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of audit.
 */
public class SmAuditResult extends SmAgentApiResult
{
    private int          m_reason;
    private SmSessionDef m_sessionDef;

    public SmAuditResult(boolean success, List attributes, int reason, SmSessionDef sessionDef)
    {
        super(success, attributes);
        m_reason = reason;
        m_sessionDef = sessionDef;
    }

    public int getReason()
    {
        return m_reason;
    }

    public SmSessionDef getSessionDef()
    {
        return m_sessionDef;
    }
}
