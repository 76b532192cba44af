/*
 * Holds one realm's name, OID, domain OID, credential type and form location, all set in the
 * constructor and read through getters. SmAgentApi takes it as an argument in login, validate,
 * authorize, audit, verifyCredentials and updateAttributes.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The realm protecting a resource, as returned by isProtected.
 */
public class SmRealmDef
{
    private String m_name;
    private String m_oid;
    private String m_domainOid;
    /**
     * The getter returns -1 as it is and does not check for it, so any caller that reads the
     * credential type must handle the unknown case itself.
     */
    private int    m_credentials;
    private String m_formLocation;

    /**
     * @param credentials - The realm's credential type; -1 when unknown.
     */
    public SmRealmDef(String name, String oid, String domainOid, int credentials, String formLocation)
    {
        m_name = name;
        m_oid = oid;
        m_domainOid = domainOid;
        m_credentials = credentials;
        m_formLocation = formLocation;
    }

    public String getName()
    {
        return m_name;
    }

    public String getOid()
    {
        return m_oid;
    }

    public String getDomainOid()
    {
        return m_domainOid;
    }

    public int getCredentials()
    {
        return m_credentials;
    }

    public String getFormLocation()
    {
        return m_formLocation;
    }
}
