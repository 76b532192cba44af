package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of a tunnel call; the attributes hold the service's reply data.
 */
public class SmAgentApiServicesResult extends SmAgentApiResult
{
    public SmAgentApiServicesResult(boolean success, List attributes)
    {
        super(success, attributes);
    }
}
