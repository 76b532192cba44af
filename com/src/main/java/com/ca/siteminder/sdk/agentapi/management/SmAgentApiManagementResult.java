package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of a management call: the success flag and the attributes the server sent.
 */
public class SmAgentApiManagementResult extends SmAgentApiResult
{
    public SmAgentApiManagementResult(boolean success)
    {
        super(success, null);
    }

    public SmAgentApiManagementResult(boolean success, List attributes)
    {
        super(success, attributes);
    }

    public SmAgentApiManagementResult(boolean success, List attributes, SmManagementContextDef managementContextDef)
    {
        super(success, attributes);
    }

    public SmAgentApiManagementResult(boolean success, List attributes, int reason)
    {
        super(success, attributes);
    }
}
