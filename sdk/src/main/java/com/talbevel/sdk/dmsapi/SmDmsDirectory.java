package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * The root DMS object of a directory; its DN is the directory's root DN.
 */
public class SmDmsDirectory extends SmDmsObject
{
    public SmDmsDirectory(SmApiSession api, SmRealm realm, SmUserDirectory dir, SmDmsConfig config, String dn, String orgDn)
    {
        super(DMSOBJECT_CLASS_DIRECTORY, api, realm, dir, config, dn, orgDn);
    }

    /** Creates a local organization object under this directory; no call is made. */
    public SmDmsOrganization newOrganization(String dn)
    {
        return (SmDmsOrganization) newDmsObject(DMSOBJECT_CLASS_ORGANIZATION, dn);
    }
}
