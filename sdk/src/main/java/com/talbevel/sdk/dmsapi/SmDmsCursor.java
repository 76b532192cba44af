package com.talbevel.sdk.dmsapi;

import java.util.Hashtable;

/**
 * A paging cursor over a list read in blocks. The offset is 1-based; a total size below 0 means
 * the total is not known yet. It writes the offset and block size into a request and reads the
 * offset, total and result size back from the reply.
 */
public class SmDmsCursor
{
    private static final String PropOffset = "offset";
    private static final String PropBlockSize = "blocksize";
    private static final String PropTotalSize = "totalsize";
    private static final String PropResultSize = "resultsize";

    private int m_nOffset = 1;
    private int m_nBlockSize = 25;
    private int m_nTotalSize = -1;
    private int m_nResultSize = 0;

    public SmDmsCursor(int blockSize)
    {
        m_nBlockSize = blockSize;
    }

    public int getOffset()
    {
        return m_nOffset;
    }

    public void setOffset(int offset)
    {
        m_nOffset = offset;
    }

    public int getBlockSize()
    {
        return m_nBlockSize;
    }

    public int getTotalSize()
    {
        return m_nTotalSize;
    }

    /** Returns the number of entries in the last block read. */
    public int getResultSize()
    {
        return m_nResultSize;
    }

    public void setResultSize(int resultSize)
    {
        m_nResultSize = resultSize;
    }

    /** Puts the offset and block size into h as Strings. */
    public void writeProperties(Hashtable h)
    {
        h.put(PropOffset, String.valueOf(m_nOffset));
        h.put(PropBlockSize, String.valueOf(m_nBlockSize));
    }

    /** Reads the offset, total and result size from h; missing ones keep their value. */
    public void readProperties(Hashtable h)
    {
        m_nOffset = getInt(h, PropOffset, m_nOffset);
        m_nTotalSize = getInt(h, PropTotalSize, m_nTotalSize);
        m_nResultSize = getInt(h, PropResultSize, m_nResultSize);
    }

    private static int getInt(Hashtable h, String key, int defaultValue)
    {
        Object o = h.get(key);
        return (o == null) ? defaultValue : Integer.parseInt(o.toString());
    }
}
