package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

import java.util.List;

/**
 * Reads, sets and deletes the variables kept with a user session on the Policy Server. Each
 * entry of the variables list is an SmAttribute: the variable name is its OID, the data (set
 * only) its value, and its flags are passed on (1 on a get deletes the variable after reading).
 */
public interface SmAgentApiSessionManagement
{
    SmAgentApiSessionManagementResult getSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiSessionManagementResult setSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiSessionManagementResult delSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
