package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;

import java.util.List;

/**
 * A decoded SSO token.
 */
public class SmTokenDescriptor
{
    private int          m_version;
    private boolean      m_thirdParty;
    private String       m_updatedToken;
    private List         m_attributes;

    /**
     * @param updatedToken - The re-encoded token when an update was asked for, else null.
     * @param attributes   - The token's attributes (SmAttribute).
     */
    public SmTokenDescriptor(int version, boolean thirdParty, String updatedToken, SmSessionDef sessionDef,
            List attributes)
    {
        m_version = version;
        m_thirdParty = thirdParty;
        m_updatedToken = updatedToken;
        m_attributes = attributes;
    }

    public int getVersion()
    {
        return m_version;
    }

    public boolean isThirdParty()
    {
        return m_thirdParty;
    }

    public String getUpdatedToken()
    {
        return m_updatedToken;
    }

    public List getAttributes()
    {
        return m_attributes;
    }
}
