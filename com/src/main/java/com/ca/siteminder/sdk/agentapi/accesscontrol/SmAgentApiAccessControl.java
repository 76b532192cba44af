package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

import talbevel.siteminder.javaagent.AttributeList;

/**
 * Every operation takes the agent name and user agent first and declares the same checked
 * exceptions, apart from logout. Callers can then share one set of catch blocks across calls.
 */
public interface SmAgentApiAccessControl
{
    SmResourceProtectionResult isProtected( String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext) throws
                                                    SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmResourceProtectionResult isProtectedDLP( String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext) throws
                                                    SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAuthenticationResult login(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials, int ssoToHost) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes the same inputs as login plus a session, which login itself never receives.
     */
    SmAuthenticationResult loginEx(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials,
                                                            SmSessionDef session, int ssoToHost) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Extends loginEx with an AttributeList of advanced access information and keeps the other
     * parameters in the same order.
     */
    SmAuthenticationResult loginAdv(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials,
                                                            SmSessionDef session, int ssoToHost,
                                                            AttributeList advancedAccessInfo) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAuthenticationResult validate( String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
            SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAuthenticationResult validateServiceToken( String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
            SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAuthorizationResult authorize(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int ssoToHost)
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * This overload of authorize also passes an action name and value; the shorter overload passes
     * neither.
     */
    SmAuthorizationResult authorize(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int ssoToHost,
                                                            String actionName, String actionValue) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes exactly the same parameters as authorize, so a call site shows which one runs only by
     * the method name.
     */
    SmAuthorizationResult authorizeDLP(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int ssoToHost)
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmAuthorizationResult authorizeDLP(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int ssoToHost,
                                                            String actionName, String actionValue) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Unlike every other method here, logout does not declare SmAgentApiConnectionException. An
     * implementation therefore cannot throw that checked exception from it, and callers need not
     * catch it. Adding it to the throws clause would break every caller that does not already
     * handle it.
     */
    SmAgentApiResult logout(String agentName, SmUserAgentDef userAgent, SmSessionDef session, int ssoToHost) throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException;

    SmAuditResult audit(String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext, SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    SmVerifyCredsResult verifyCredentials( String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext, SmRealmDef realm, SmUserCredentials credentials, int ssoToHost) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
