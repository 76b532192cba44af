package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiConstants;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiObject;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmObjId;
import com.talbevel.sdk.policyapi.SmRealm;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * Runs the DMS API over an administrator's session.
 */
public class SmDmsApiImpl implements SmDmsApi
{
    private SmApiSession m_apiSession = null;

    public SmDmsApiImpl(SmApiSession apiSession)
    {
        m_apiSession = apiSession;
    }

    /**
     * The reply names the directory's realm (its OID) and root DN, from which the directory
     * object is built. On failure the context is left as it was.
     */
    public SmApiResult getDirectoryContext(SmUserDirectory userDir, SmDmsConfig config, SmDmsDirectoryContext context)
        throws SmApiException
    {
        SmApiObject api = new SmApiObject();
        // As in SmDmsObject.tunnel, the name stands in for a null directory OID.
        String dirOid = userDir.getOid().getOidString();
        api.setDirOid(dirOid.equals(SmObjId.SmNullOid.getOidString()) ? userDir.getName() : dirOid);
        api.setPasswordAttr(userDir.getPasswordAttr());
        config.encodeCommand(api);
        SmApiResult result = m_apiSession.getApiConnection().execute(m_apiSession.getSessionSpec(),
                                 SmApiConstants.DMSAPI_CMD_GET_DIRECTORY_CONTEXT, api);
        if (result.isSuccess())
        {
            SmRealm realm = new SmRealm();
            realm.setOid(SmObjId.valueOf(api.getRealmOid()));
            context.setDmsDirectory(new SmDmsDirectory(m_apiSession, realm, userDir, config, api.getDn(), api.getDn()));
        }
        return result;
    }
}
