/*
 * Declares the Policy Server service calls: reading the current and the largest tunnel buffer
 * size, and sending a tunnel request tied to a transaction, user agent and resource context. Each
 * call can fail with a services, connection or not-initialized exception.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

/**
 * Policy Server services: the tunnel and its buffer sizes.
 */
public interface SmAgentApiServices
{
    int getTunnelBufferSize()
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    int getMaxTunnelBufferSize()
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * Per the M_INVALID_TUNNEL_REQUEST text, a request is refused when its library, function or
     * data is missing or its data is too large.
     */
    SmAgentApiServicesResult tunnel(String transactionId, SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef, SmTunnelServiceRequest tunnelRequest)
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
