package com.talbevel.sdk.policyapi;

import java.util.Hashtable;

/**
 * The common contract of policy objects: class name, identifier, name, description and their
 * property tables. SmObjectImpl implements it.
 */
public interface SmObject
{
    String getObjectClassname();

    void setObjectClassname(String objectClassname);

    SmObjId getOid();

    void setOid(SmObjId oid);

    void setOid(Object oid);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String desc);

    boolean isWriteable();

    boolean isDomainObject();

    /** Writes the object's properties into h, which is cleared first. */
    void writeProperties(Hashtable h);

    /** Writes the class name and the named properties into h. */
    void writeSearchProperties(Hashtable h, String[] attrList);

    /** Reads the object's properties from h. */
    void readProperties(Hashtable h);
}
