package com.ca.siteminder.sdk.agentapi.session;

import java.util.List;

/**
 * The result of a session variable call: success, whether some requested variables were not
 * found, and the variables returned (SmAttribute, name in the OID, data in the value).
 */
public class SmAgentApiSessionManagementResult
{
    private boolean m_success;
    private boolean m_unresolved;
    private List m_attributes;

    public SmAgentApiSessionManagementResult( boolean success, boolean unresolved, List attributes )
    {
        m_success = success;
        m_unresolved = unresolved;
        m_attributes = attributes;
    }

    public boolean isSuccess()
    {
        return m_success;
    }

    /**
     * True when a get found only some of the requested variables.
     */
    public boolean isUnresolved()
    {
        return m_unresolved;
    }

    public List getAttributeList()
    {
        return m_attributes;
    }
}
