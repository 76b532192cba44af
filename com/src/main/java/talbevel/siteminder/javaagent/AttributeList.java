package talbevel.siteminder.javaagent;

import java.util.Vector;

/**
 * An ordered list of attributes, passed into and filled by the legacy AgentAPI calls. Ids may
 * repeat.
 */
public class AttributeList
{
    private Vector m_attributes = new Vector();

    public int getAttributeCount()
    {
        return m_attributes.size();
    }

    /**
     * Returns the attribute at the given position (0 based).
     */
    public Attribute getAttributeAt( int index )
    {
        return (Attribute) m_attributes.elementAt( index );
    }

    public void removeAllAttributes()
    {
        m_attributes.removeAllElements();
    }

    /**
     * Appends a new attribute to the end of the list.
     */
    public void addAttribute( int id, int ttl, int flags, String oid, byte[] value )
    {
        m_attributes.addElement( new Attribute( id, ttl, flags, oid, value ) );
    }
}
