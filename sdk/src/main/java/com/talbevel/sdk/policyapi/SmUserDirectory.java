package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

/**
 * A user directory definition of the policy store: identifier, name and the attribute that holds
 * the users' passwords.
 */
public class SmUserDirectory extends SmObjectImpl
{
    /** Key of the password attribute in the property table. */
    public static final String PropPasswordAttr = "PasswordAttr";

    protected String m_szPasswordAttr = "";

    public SmUserDirectory()
    {
        super("UserDirectory", "");
    }

    public SmUserDirectory(String name)
    {
        super("UserDirectory", name);
    }

    public String getPasswordAttr()
    {
        return m_szPasswordAttr;
    }

    public void writeProperties(Hashtable h)
    {
        super.writeProperties(h);
        if (h != null)
            h.put(PropPasswordAttr, m_szPasswordAttr);
    }

    /** A missing password attribute reads as "". */
    public void readProperties(Hashtable h)
    {
        super.readProperties(h);
        String attr = getStringProp(h, PropPasswordAttr);
        m_szPasswordAttr = (attr == null) ? "" : attr;
    }
}
