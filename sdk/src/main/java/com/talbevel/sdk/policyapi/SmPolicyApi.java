package com.talbevel.sdk.policyapi;

import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;

import java.util.Vector;

/**
 * Policy store queries made for the logged-in administrator.
 */
public interface SmPolicyApi
{
    /** Appends the names of the directories that the administrator manages to userDirs. */
    SmApiResult getAdminUserDirs(String admin, Vector userDirs) throws SmApiException;

    /** Reads the named directory's definition into userDir. */
    SmApiResult getUserDirectory(String name, SmUserDirectory userDir) throws SmApiException;
}
