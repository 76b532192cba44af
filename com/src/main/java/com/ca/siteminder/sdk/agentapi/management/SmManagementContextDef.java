/*
 * Bundles a management command number with its data string, both fixed at construction; nothing
 * checks the data, so it may be null.
 */
package com.ca.siteminder.sdk.agentapi.management;

/**
 * A management command and its data.
 */
public class SmManagementContextDef
{
    private int    m_command;
    private String m_data;

    public SmManagementContextDef(int command, String data)
    {
        m_command = command;
        m_data = data;
    }

    public int getCommand()
    {
        return m_command;
    }

    public String getData()
    {
        return m_data;
    }
}
