package com.ca.siteminder.sdk.agentapi;

/**
 * Marks the legacy int-returning agent API: the javaagent.AgentAPI facade and the
 * LegacyAgentApiAdapter it forwards to. Nothing is called through this type.
 */
public interface LegacyAgentApi extends SmAgentApiConstants
{
}
