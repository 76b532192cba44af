package com.ca.siteminder.sdk.agentapi;

/**
 * One TLI attribute: id, time to live, flags, optional OID and the raw value (may be null;
 * int values are 4-byte big-endian).
 */
public class SmAttribute
{
    private final int m_id;
    private final int m_ttl;
    private final int m_flags;
    private final String m_oid;
    private final byte[] m_value;

    public SmAttribute(int id, int ttl, int flags, String oid, byte[] value)
    {
        m_id = id;
        m_ttl = ttl;
        m_flags = flags;
        m_oid = oid;
        m_value = value;
    }

    /** An attribute with ttl and flags 0 and no OID. */
    public SmAttribute(int id, byte[] value)
    {
        this(id, 0, 0, null, value);
    }

    public int getId()
    {
        return m_id;
    }

    public int getTtl()
    {
        return m_ttl;
    }

    public int getFlags()
    {
        return m_flags;
    }

    public String getOid()
    {
        return m_oid;
    }

    public byte[] getValue()
    {
        return m_value;
    }

    public String toString()
    {
        return "SmAttribute[id=" + m_id + ", ttl=" + m_ttl + ", flags=" + m_flags + ", oid=" + m_oid
                + ", length=" + (m_value == null ? -1 : m_value.length) + "]";
    }
}
