/*
 * Sends each query as a command: the name goes into a fresh SmApiObject, execute runs it over the
 * session's connection with its session spec, and on success the reply is read back out of that
 * same object.
 */
package com.talbevel.sdk.policyapi;

import com.talbevel.sdk.apiutil.SmApiConstants;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiObject;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;

import java.util.Vector;

/**
 * Runs the policy store queries as commands over an administrator's session.
 */
public class SmPolicyApiImpl implements SmPolicyApi
{
    private SmApiSession m_apiSession = null;

    public SmPolicyApiImpl(SmApiSession apiSession)
    {
        m_apiSession = apiSession;
    }

    public SmApiResult getAdminUserDirs(String admin, Vector userDirs) throws SmApiException
    {
        SmApiObject api = new SmApiObject();
        api.setProperty(SmApiConstants.POLICYAPI_KEY_NAME, admin);
        SmApiResult result = execute(SmApiConstants.POLICYAPI_CMD_GET_ADMIN_USERDIRS, api);
        // The list is taken from api after execute; when the key is missing or is not a Vector,
        // nothing is appended, yet the result is still returned unchanged.
        Object dirs = api.getProperties().get(SmApiConstants.POLICYAPI_KEY_USERDIRS);
        if (result.isSuccess() && dirs instanceof Vector)
            userDirs.addAll((Vector) dirs);
        return result;
    }

    public SmApiResult getUserDirectory(String name, SmUserDirectory userDir) throws SmApiException
    {
        SmApiObject api = new SmApiObject();
        api.setProperty(SmApiConstants.POLICYAPI_KEY_NAME, name);
        SmApiResult result = execute(SmApiConstants.POLICYAPI_CMD_GET_USER_DIRECTORY, api);
        // On failure userDir keeps the fields it held before.
        if (result.isSuccess())
            userDir.readProperties(api.getProperties());
        return result;
    }

    /**
     * Fetches the connection and the spec from the session at each call.
     */
    private SmApiResult execute(SmApiConstants command, SmApiObject api) throws SmApiException
    {
        return m_apiSession.getApiConnection().execute(m_apiSession.getSessionSpec(), command, api);
    }
}
