package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * A DMS organization.
 */
public class SmDmsOrganization extends SmDmsObject
{
    public SmDmsOrganization(SmApiSession api, SmRealm realm, SmUserDirectory dir, SmDmsConfig config, String dn, String orgDn)
    {
        super(DMSOBJECT_CLASS_ORGANIZATION, api, realm, dir, config, dn, orgDn);
    }

    /** Creates a local user object in this organization; no call is made. */
    public SmDmsUser newUser(String dn)
    {
        return (SmDmsUser) newDmsObject(DMSOBJECT_CLASS_USER, dn);
    }
}
