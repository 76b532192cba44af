/*
 * Pairs the outcome of a protection check, held as the base result's success flag, with the
 * returned attributes and the realm definition that covers the resource.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The result of isProtected: success means the resource is protected.
 */
public class SmResourceProtectionResult extends SmAgentApiResult
{
    /**
     * Stored as given by the constructor, with no null check.
     */
    private SmRealmDef m_realmDef;

    public SmResourceProtectionResult(boolean isProtected, List attributes, SmRealmDef realmDef)
    {
        super(isProtected, attributes);
        m_realmDef = realmDef;
    }

    public SmRealmDef getRealmDef()
    {
        return m_realmDef;
    }
}
