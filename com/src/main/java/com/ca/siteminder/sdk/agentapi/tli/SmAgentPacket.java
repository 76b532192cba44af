package com.ca.siteminder.sdk.agentapi.tli;

/**
 * A packet exchanged with the Policy Server. The type tells the request or the reply kind.
 */
public abstract class SmAgentPacket
{
    protected int m_type;

    /**
     * @return the packet type.
     */
    public int getType()
    {
        return m_type;
    }
}
