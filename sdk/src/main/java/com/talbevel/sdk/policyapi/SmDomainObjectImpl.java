package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

/**
 * A policy object that belongs to a policy domain, whose identifier it keeps under "DomainOid".
 */
public abstract class SmDomainObjectImpl extends SmObjectImpl
{
    /** Key under which the domain identifier is written and read. */
    public static final String PropDomainOid = "DomainOid";

    protected SmObjId m_DomainOid = SmObjId.NULL_OID;

    public SmDomainObjectImpl(String className, String name, String desc, SmObjId domainOid)
    {
        super(className, name, desc);
        m_DomainOid = domainOid;
    }

    public boolean isDomainObject()
    {
        return true;
    }

    /** As in SmObjectImpl, the null identifier is written by leaving the key out. */
    public void writeProperties(Hashtable h)
    {
        super.writeProperties(h);
        if (h != null && m_DomainOid != null
            && !m_DomainOid.toString().equals(SmObjId.NULL_OID.toString()))
            h.put(PropDomainOid, m_DomainOid.toString());
    }

    public void readProperties(Hashtable h)
    {
        super.readProperties(h);
        if (h != null)
            m_DomainOid = getObjIdProp(h, PropDomainOid);
    }
}
