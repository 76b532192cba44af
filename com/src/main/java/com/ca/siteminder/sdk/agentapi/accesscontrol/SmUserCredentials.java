/*
 * Carries the parts of a user's credentials (name, password, certificate user and issuer DNs, and
 * a binary form), set once by the constructor and read back through getters.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The credentials a user presents; each part may be null.
 */
public class SmUserCredentials
{
    private String m_name;
    private String m_password;
    private String m_certUserDN;
    private String m_certIssuerDN;
    /**
     * The array is stored as passed and getBinaryCreds returns that same array, so a change made
     * through either reference is seen through the other.
     */
    private byte[] m_binaryCreds;

    public SmUserCredentials(String name, String password, String certUserDN, String certIssuerDN,
            byte[] binaryCreds)
    {
        m_name = name;
        m_password = password;
        m_certUserDN = certUserDN;
        m_certIssuerDN = certIssuerDN;
        m_binaryCreds = binaryCreds;
    }

    public String getName()
    {
        return m_name;
    }

    public String getPassword()
    {
        return m_password;
    }

    public String getCertUserDN()
    {
        return m_certUserDN;
    }

    public String getCertIssuerDN()
    {
        return m_certIssuerDN;
    }

    public byte[] getBinaryCreds()
    {
        return m_binaryCreds;
    }
}
