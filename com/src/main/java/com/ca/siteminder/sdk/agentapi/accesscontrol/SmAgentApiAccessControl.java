/*
 * Declares the operations an agent uses for access control: checking whether a resource is
 * protected, logging in, validating a session or service token, authorizing, auditing, logging out
 * and verifying credentials. Each call returns its own result type. The same definition objects
 * (user agent, resource context, realm, session) recur as parameters, so a caller can build them
 * once and pass them to several calls. The interface itself imposes no call order.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

import talbevel.siteminder.javaagent.AttributeList;

/**
 * Every operation takes the transaction id and user agent first and declares the same checked
 * exceptions, apart from logout. Callers can then share one set of catch blocks across calls.
 */
public interface SmAgentApiAccessControl
{
    /**
     * Needs only the resource context besides the common pair; no realm, session or credentials
     * are passed, so this check can run before the caller has any of them.
     */
    SmResourceProtectionResult isProtected( String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext) throws
                                                    SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes exactly the same parameters and returns the same result type as isProtected, so a
     * caller can swap one for the other without other changes.
     */
    SmResourceProtectionResult isProtectedDLP( String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext) throws
                                                    SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * The plainest login form: credentials plus an int reason, with no session object passed in.
     */
    SmAuthenticationResult login(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials, int authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Same as login except that an SmSessionDef is inserted just before authReason; keep that
     * position in mind when switching between the two forms.
     */
    SmAuthenticationResult loginEx(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials,
                                                            SmSessionDef session, int authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Extends loginEx with an AttributeList as the final parameter, so it is the only login form
     * that carries extra attributes.
     */
    SmAuthenticationResult loginAdv(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmUserCredentials credentials,
                                                            SmSessionDef session, int authReason,
                                                            AttributeList advancedAccessInfo) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Works from an existing session and realm, with neither credentials nor an auth reason,
     * unlike the login forms.
     */
    SmAuthenticationResult validate( String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
            SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Has a signature identical to validate, so the method name alone decides which check is
     * requested.
     */
    SmAuthenticationResult validateServiceToken( String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
            SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * The shorter overload; it carries no variable strings.
     */
    SmAuthorizationResult authorize(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int authReason)
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * This overload of authorize also passes the variable strings; the shorter overload passes
     * neither.
     */
    SmAuthorizationResult authorize(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int authReason,
                                                            String unresolvedVariables, String resolvedVariables) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Mirrors both authorize overloads with the same parameter lists and result type.
     */
    SmAuthorizationResult authorizeDLP(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int authReason)
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Carries the unresolved and resolved variable strings as the last two arguments, in that
     * order.
     */
    SmAuthorizationResult authorizeDLP(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
                                                            SmRealmDef realm, SmSessionDef session, int authReason,
                                                            String unresolvedVariables, String resolvedVariables) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes no resource context or realm and returns the general SmAgentApiResult. It is the only
     * method not declaring SmAgentApiConnectionException, so that exception cannot leave an
     * implementation of it as a checked exception.
     */
    SmAgentApiResult logout(String transactionId, SmUserAgentDef userAgent, SmSessionDef session, int authReason) throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException;

    /**
     * Passes realm and session but no auth reason or credentials.
     */
    SmAuditResult audit(String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext, SmRealmDef realm, SmSessionDef session) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Takes the same parameter list as login but returns SmVerifyCredsResult instead of
     * SmAuthenticationResult.
     */
    SmVerifyCredsResult verifyCredentials( String transactionId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext, SmRealmDef realm, SmUserCredentials credentials, int authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
