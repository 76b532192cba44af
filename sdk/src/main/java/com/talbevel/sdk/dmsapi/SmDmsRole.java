/*
 * Fixes the role class id on a DMS object; the session, realm, directory, configuration, DN and
 * organization DN pass to SmDmsObject.
 */
package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * A DMS role.
 */
public class SmDmsRole extends SmDmsObject
{
    public SmDmsRole(SmApiSession api, SmRealm realm, SmUserDirectory dir, SmDmsConfig config, String dn, String orgDn)
    {
        super(DMSOBJECT_CLASS_ROLE, api, realm, dir, config, dn, orgDn);
    }
}
