/*
 * Declares the calls an agent makes to the Policy Server over one connection. init opens the
 * connection from an SmInitDef and close releases it. In between, the access control, session
 * variable, management and services calls can be made; a call without a live connection throws
 * SmAgentApiNotInitializedException, whose code is -3. Each group declares its own checked
 * exception type and returns its own result type. Most calls begin with a transaction id, and most
 * access control calls also take the user agent and resource context definitions.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuditResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceProtectionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmVerifyCredsResult;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmAgentInstanceDef;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesException;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementException;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;

import java.util.List;

import talbevel.siteminder.javaagent.AttributeList;

/**
 * The agent API: access control, session variables, management and services over one connection
 * to the Policy Server. init must be called first.
 */
public interface SmAgentApi
{
    /**
     * Besides connection errors, this declares configuration and crypto provider errors, so a
     * caller must handle all three here. Util.createSmInitDef builds the SmInitDef from a
     * configuration Map as Util.getConfigAttributes reads it.
     */
    void init( SmInitDef initDef )
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException;

    /**
     * Releases the connection.
     */
    void close() throws SmAgentApiException;

    /**********************
     * Access Control API *
     **********************/

    SmResourceProtectionResult isProtected( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes the same arguments and gives the same result type as isProtected, so a caller can
     * switch between the two without other changes.
     */
    SmResourceProtectionResult isProtectedDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * The result's isCallNotCompleted is true when the server asks for more credentials, so a
     * false success with that flag set is a challenge, not a denial. alIn is a javaagent
     * AttributeList, unlike the raw Lists of the other calls.
     */
    SmAuthenticationResult loginAdv( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
            SmSessionDef sessionDef, int authReason, AttributeList alIn )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes a session definition but no credentials. It shares SmAuthenticationResult with
     * loginAdv and validateServiceToken, so getSessionDef on the result gives the session it
     * returns.
     */
    SmAuthenticationResult validate( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Has exactly the same signature as validate, so swapping one for the other still compiles;
     * the method name is the only thing that tells them apart.
     */
    SmAuthenticationResult validateServiceToken( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * authReason is a plain int, and this interface defines no named constants for it. When the
     * result's isCallNotCompleted is true, the decision is waiting on unresolved variables; the
     * eight-argument overload below is the form that takes variable strings.
     */
    SmAuthorizationResult authorize( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes unresolvedVariables before resolvedVariables, the reverse of the order in the
     * SmAuthorizationResult constructor. Both are Strings, so passing them swapped still compiles.
     */
    SmAuthorizationResult authorize( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
            String unresolvedVariables, String resolvedVariables )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Mirrors authorize with the same parameters and result type, as isProtectedDLP mirrors
     * isProtected.
     */
    SmAuthorizationResult authorizeDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Uses the same variable order as the eight-argument authorize: unresolved first, then
     * resolved.
     */
    SmAuthorizationResult authorizeDLP( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
            String unresolvedVariables, String resolvedVariables )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Unlike the other access control calls, this takes no resource context and does not declare
     * SmAgentApiConnectionException. It returns the plain SmAgentApiResult, which holds only a
     * success flag and an attribute list.
     */
    SmAgentApiResult logout( String transactionId, SmUserAgentDef userAgentDef, SmSessionDef sessionDef,
            int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException;

    /**
     * SmAuditResult adds a reason code and a session definition to the success flag and
     * attributes.
     */
    SmAuditResult audit( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes credentials and an authReason like loginAdv, but no session definition. It returns its
     * own SmVerifyCredsResult rather than SmAuthenticationResult.
     */
    SmVerifyCredsResult verifyCredentials( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int authReason )
            throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**************************
     * Session Variables API *
     **************************/

    SmAgentApiSessionManagementResult getSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Has the same parameters as getSessionVariables: a session id String rather than an
     * SmSessionDef, and a raw List whose element type the signature leaves open.
     */
    SmAgentApiSessionManagementResult setSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes the same parameters as the get and set calls, and all three declare
     * SmAgentApiSessionManagementException.
     */
    SmAgentApiSessionManagementResult delSessionVariables( String transactionId, String sessionId,
            SmResourceContextDef resourceContextDef, List variables )
            throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /******************
     * Management API *
     ******************/

    SmAgentApiManagementResult doManagement( SmManagementContextDef managementContextDef )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Like doManagement, this takes a single definition object and no transaction id or user
     * agent.
     */
    SmAgentApiManagementResult setAgentInstanceInfo( SmAgentInstanceDef agentInstanceDef )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * The only management call that takes the full access control argument set: transaction id,
     * user agent, resource context, realm and session. refreshAttributes is a raw List.
     */
    SmAgentApiManagementResult updateAttributes( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef,
            List refreshAttributes )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes only a name, with no transaction id; getHostConfig below has the same shape.
     */
    SmAgentApiManagementResult getAgentConfig( String agentConfigName )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAgentApiManagementResult getHostConfig( String hostConfigName )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Apart from init, this and decodeSSOToken are the only calls that declare
     * SmCryptoProviderException. The token comes back as a String.
     */
    String createSSOToken( SmSessionDef sessionDef, List attributes )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException;

    /**
     * Turns the String form that createSSOToken returns into an SmTokenDescriptor; the boolean
     * bUpdate is the only option the signature offers.
     */
    SmTokenDescriptor decodeSSOToken( String SSOToken, boolean bUpdate )
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException;

    /****************
     * Services API *
     ****************/

    int getTunnelBufferSize()
            throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * getTunnelBufferSize is the only other services call, and it takes no arguments.
     */
    SmAgentApiServicesResult tunnel( String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmTunnelServiceRequest tunnelRequest )
            throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
