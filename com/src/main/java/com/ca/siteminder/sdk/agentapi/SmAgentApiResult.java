package com.ca.siteminder.sdk.agentapi;

import java.util.List;

/**
 * The plain result of a request: whether it succeeded and the response attributes
 * (a List of SmAttribute, may be null).
 */
public class SmAgentApiResult
{
    private final boolean m_success;
    private final List m_attributes;

    public SmAgentApiResult(boolean success, List attributes)
    {
        m_success = success;
        m_attributes = attributes;
    }

    public boolean isSuccess()
    {
        return m_success;
    }

    public List getAttributeList()
    {
        return m_attributes;
    }
}
