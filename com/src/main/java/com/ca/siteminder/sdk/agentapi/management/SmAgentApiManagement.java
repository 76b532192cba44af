/*
 * Declares the management calls an agent makes on the Policy Server: running a management command,
 * sending the agent instance report, refreshing a session's attributes, reading agent and host
 * configuration objects, and creating and decoding SSO tokens. The configuration and command calls
 * return a SmAgentApiManagementResult. Every call declares the same three failures: a management
 * error, a connection error, or use before initialization. Only the two token calls also declare
 * SmCryptoProviderException, the crypto failure type.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

import java.util.List;

/**
 * Agent management calls: management commands, agent instance data, configuration objects and
 * SSO tokens.
 */
public interface SmAgentApiManagement
{
    /**
     * The command number and its data arrive bundled in one SmManagementContextDef rather than as
     * two arguments.
     */
    SmAgentApiManagementResult doManagement(SmManagementContextDef managementContextDef)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiManagementResult setAgentInstanceInfo(SmAgentInstanceDef agentInstanceDef)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * refreshAttributes is a raw List, so its element type is not checked at compile time.
     */
    SmAgentApiManagementResult updateAttributes(String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef,
            List refreshAttributes)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiManagementResult getAgentConfig(String agentConfigName)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiManagementResult getHostConfig(String hostConfigName)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * The attributes list is raw like refreshAttributes, and the token comes back as a String
     * rather than a result object.
     */
    String createSSOToken(SmSessionDef sessionDef, List attributes)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException;

    /**
     * bUpdate asks for a re-encoded token as well; the returned SmTokenDescriptor carries it in
     * getUpdatedToken, which is null when no update was asked for.
     */
    SmTokenDescriptor decodeSSOToken(String SSOToken, boolean bUpdate)
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException;
}
