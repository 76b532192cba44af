package com.talbevel.sdk.apiutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The request and reply envelope of one command: the entry's DN, class id, realm OID, directory
 * OID, organization DN, password attribute and a live property table.
 * <p>
 * Over the tunnel it is UTF-8 text, one item a line, every name and value URL-encoded (so none
 * holds a space or a line break): "dn V", "class N", "realm V", "dir V", "org V", "pwattr V",
 * then one line per property: "s KEY V" for a String, "b KEY true" for a Boolean, "v KEY V1,V2"
 * for a Vector of Strings, and "o KEY" for a child SmApiObject, whose lines follow up to "end".
 * Any other value goes as "s" with its toString().
 */
public class SmApiObject
{
    private String m_Dn = "";
    private int m_nClassId = 0;
    private String m_RealmOid = "";
    private String m_DirOid = "";
    private String m_OrgDn = "";
    private String m_PasswordAttr = "";
    private Hashtable m_Properties = null;

    public SmApiObject()
    {
        this(new Hashtable());
    }

    /** Wraps the given table itself, not a copy. */
    public SmApiObject(Hashtable properties)
    {
        m_Properties = properties;
    }

    /** Returns the live property table. */
    public Hashtable getProperties()
    {
        return m_Properties;
    }

    /** Sets a property; a null value removes it. */
    public void setProperty(String name, Object value)
    {
        if (value == null)
            m_Properties.remove(name);
        else
            m_Properties.put(name, value);
    }

    public String getDn()
    {
        return m_Dn;
    }

    public void setDn(String dn)
    {
        m_Dn = dn;
    }

    public int getClassId()
    {
        return m_nClassId;
    }

    public void setClassId(int classId)
    {
        m_nClassId = classId;
    }

    public String getRealmOid()
    {
        return m_RealmOid;
    }

    public void setRealmOid(String realmOid)
    {
        m_RealmOid = realmOid;
    }

    public void setDirOid(String dirOid)
    {
        m_DirOid = dirOid;
    }

    public void setOrganizationDn(String orgDn)
    {
        m_OrgDn = orgDn;
    }

    public void setPasswordAttr(String passwordAttr)
    {
        m_PasswordAttr = passwordAttr;
    }

    /** Appends this object's lines to buf. */
    void encode(StringBuffer buf) throws UnsupportedEncodingException
    {
        buf.append("dn ").append(encodeText(m_Dn)).append('\n');
        buf.append("class ").append(m_nClassId).append('\n');
        buf.append("realm ").append(encodeText(m_RealmOid)).append('\n');
        buf.append("dir ").append(encodeText(m_DirOid)).append('\n');
        buf.append("org ").append(encodeText(m_OrgDn)).append('\n');
        buf.append("pwattr ").append(encodeText(m_PasswordAttr)).append('\n');

        Enumeration keys = m_Properties.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = m_Properties.get(key);
            String name = encodeText(key.toString());
            if (value instanceof SmApiObject)
            {
                buf.append("o ").append(name).append('\n');
                ((SmApiObject) value).encode(buf);
                buf.append("end\n");
            }
            else if (value instanceof Boolean)
            {
                buf.append("b ").append(name).append(' ').append(value).append('\n');
            }
            else if (value instanceof Vector)
            {
                buf.append("v ").append(name).append(' ');
                Vector values = (Vector) value;
                for (int i = 0; i < values.size(); i++)
                {
                    if (i > 0)
                        buf.append(',');
                    buf.append(encodeText(String.valueOf(values.elementAt(i))));
                }
                buf.append('\n');
            }
            else
            {
                buf.append("s ").append(name).append(' ').append(encodeText(value.toString())).append('\n');
            }
        }
    }

    /**
     * Reads lines from index pos up to an "end" line or the last line: the properties are replaced
     * in place, the header fields only where a line names them. Returns the index after the last
     * line read.
     */
    int decode(String[] lines, int pos) throws UnsupportedEncodingException
    {
        m_Properties.clear();
        while (pos < lines.length)
        {
            String[] f = lines[pos++].split(" ", 3);
            String tag = f[0];
            if (tag.equals("end"))
                break;
            String first = (f.length > 1) ? decodeText(f[1]) : "";
            String value = (f.length > 2) ? decodeText(f[2]) : "";
            if (tag.equals("dn"))
                m_Dn = first;
            else if (tag.equals("class"))
                m_nClassId = Integer.parseInt(first);
            else if (tag.equals("realm"))
                m_RealmOid = first;
            else if (tag.equals("dir"))
                m_DirOid = first;
            else if (tag.equals("org"))
                m_OrgDn = first;
            else if (tag.equals("pwattr"))
                m_PasswordAttr = first;
            else if (tag.equals("s"))
                m_Properties.put(first, value);
            else if (tag.equals("b"))
                m_Properties.put(first, Boolean.valueOf(value));
            else if (tag.equals("v"))
            {
                Vector values = new Vector();
                if (f.length > 2 && f[2].length() > 0)
                {
                    String[] items = f[2].split(",", -1);
                    for (int i = 0; i < items.length; i++)
                        values.addElement(decodeText(items[i]));
                }
                m_Properties.put(first, values);
            }
            else if (tag.equals("o"))
            {
                SmApiObject child = new SmApiObject();
                pos = child.decode(lines, pos);
                m_Properties.put(first, child);
            }
        }
        return pos;
    }

    static String encodeText(String text) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(text, "UTF-8");
    }

    static String decodeText(String text) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(text, "UTF-8");
    }
}
