package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The resource a request is about: the agent, the server, the resource and the action.
 */
public class SmResourceContextDef
{
    private String m_agent;
    private String m_server;
    private String m_resource;
    private String m_action;

    public SmResourceContextDef(String agent, String server, String resource, String action)
    {
        m_agent = agent;
        m_server = server;
        m_resource = resource;
        m_action = action;
    }

    public String getAgent()
    {
        return m_agent;
    }

    public String getServer()
    {
        return m_server;
    }

    public String getResource()
    {
        return m_resource;
    }

    public String getAction()
    {
        return m_action;
    }
}
