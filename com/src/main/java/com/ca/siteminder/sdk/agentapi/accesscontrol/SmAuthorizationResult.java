package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of authorize and authorizeDLP.
 */
public class SmAuthorizationResult extends SmAgentApiResult
{
    private String       m_resolvedVariables = null;
    private String       m_unresolvedVariables = null;
    private boolean      m_unresolved = false;

    /**
     * A result without attributes or session.
     */
    public SmAuthorizationResult(boolean success)
    {
        super(success, null);
    }

    /**
     * Takes the resolved variables before the unresolved ones.
     *
     * @param unresolved - true when the server needs variables resolved before it can decide.
     */
    public SmAuthorizationResult(boolean success, List attributes, int reason, SmSessionDef sessionDef,
            String resolvedVariables, String unresolvedVariables, boolean unresolved)
    {
        super(success, attributes);
        m_resolvedVariables = resolvedVariables;
        m_unresolvedVariables = unresolvedVariables;
        m_unresolved = unresolved;
    }

    public String getResolvedVariables()
    {
        return m_resolvedVariables;
    }

    public String getUnresolvedVariables()
    {
        return m_unresolvedVariables;
    }

    /**
     * True when the decision waits for unresolved variables.
     */
    public boolean isCallNotCompleted()
    {
        return m_unresolved;
    }
}
