package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAttribute;

import java.util.List;
import java.util.Vector;

/**
 * A TLI packet: a type and an ordered list of attributes. An id may occur several times; the
 * attributes keep the order in which they were set.
 */
public class SmAgentTliPacket extends SmAgentPacket
{
    private List m_attributes = new Vector();

    public SmAgentTliPacket()
    {
    }

    /**
     * @param type the packet type.
     */
    public void setType(int type)
    {
        m_type = type;
    }

    /**
     * Appends an attribute; an id already present is kept and added again.
     *
     * @param id the attribute id.
     * @param value the value; null is sent as an empty value.
     */
    public void setAttribute(int id, byte[] value)
    {
        m_attributes.add(new SmAttribute(id, value));
    }

    /**
     * @return the attributes (SmAttribute) in order, never null.
     */
    public List getAttributes()
    {
        return m_attributes;
    }
}
