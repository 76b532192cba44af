package com.talbevel.sdk.policyapi;

/**
 * A realm: the resources of a policy domain. DMS commands carry the identifier of their realm.
 */
public class SmRealm extends SmDomainObjectImpl
{
    public SmRealm()
    {
        super("Realm", "", "", SmObjId.SmNullOid);
    }
}
