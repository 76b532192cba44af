package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiConstants;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiObject;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * A DMS user.
 */
public class SmDmsUser extends SmDmsObject
{
    public SmDmsUser(SmApiSession api, SmRealm realm, SmUserDirectory dir, SmDmsConfig config, String dn, String orgDn)
    {
        super(DMSOBJECT_CLASS_USER, api, realm, dir, config, dn, orgDn);
    }

    /**
     * Changes the user's password.
     *
     * @param adminReset true when an administrator sets the password, so the old one is not checked
     */
    public SmApiResult changePassword(String newPassword, String oldPassword, boolean adminReset)
        throws SmApiException
    {
        SmApiObject api = new SmApiObject();
        api.setProperty(SmApiConstants.DMSAPI_KEY_NEW_PASSWORD, newPassword);
        api.setProperty(SmApiConstants.DMSAPI_KEY_OLD_PASSWORD, oldPassword);
        api.setProperty(SmApiConstants.DMSAPI_KEY_ADMIN_RESET, Boolean.valueOf(adminReset));
        return tunnel(SmApiConstants.DMSAPI_CMD_CHANGE_PASSWORD, api);
    }

    /** Reads the user's password state into state; on failure state is left as it was. */
    public SmApiResult getUserPWState(SmDmsUserPWState state) throws SmApiException
    {
        SmApiObject api = new SmApiObject();
        SmApiResult result = tunnel(SmApiConstants.DMSAPI_CMD_GET_USER_PWSTATE, api);
        if (result.isSuccess())
            state.readProperties(api.getProperties());
        return result;
    }
}
