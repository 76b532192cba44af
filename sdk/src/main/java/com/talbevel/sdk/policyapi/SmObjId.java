package com.talbevel.sdk.policyapi;

/**
 * An object identifier of the policy store. Its string form is "CC-ID": CC is two hex digits
 * naming the object class (see getObjectClass) and ID is the object's own part. A name such as
 * "Web Agent" is accepted as an identifier too. The null identifier reads "00-0".
 */
public class SmObjId
{
    private static final String NULL_STRING = "00-0";

    /** The null identifier; SmNullOid is the same object. */
    public static final SmObjId NULL_OID = new SmObjId(NULL_STRING);
    public static final SmObjId SmNullOid = NULL_OID;

    /** Simple class names in this package, indexed by the class digits of an identifier. */
    private static final String[] c_classNames = {
        null, null, null, null, null, null, "SmRealm", "SmUserDirectory", "SmAgentGroup", "SmRuleGroup",
        "SmResponseGroup"
    };

    private String m_szOid = NULL_STRING;

    /** Takes the string form of oid (another SmObjId, a String or a name); null gives the null identifier. */
    public SmObjId(Object oid)
    {
        if (oid != null)
            m_szOid = oid.toString();
    }

    /** Parses a string form; null or the null identifier's string give NULL_OID. */
    public static SmObjId valueOf(String oid)
    {
        if (oid == null || oid.equals(NULL_STRING))
            return NULL_OID;
        return new SmObjId(oid);
    }

    /** Returns the simple class name in this package that the identifier's class digits name, or null. */
    public static String getObjectClass(String oid)
    {
        if (oid == null || oid.indexOf('-') != 2)
            return null;
        try
        {
            int n = Integer.parseInt(oid.substring(0, 2), 16);
            return (n < c_classNames.length) ? c_classNames[n] : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public String getOidString()
    {
        return m_szOid;
    }

    public String toString()
    {
        return m_szOid;
    }
}
