package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.policyapi.SmUserDirectory;

/**
 * Entry point of the DMS API.
 */
public interface SmDmsApi
{
    /** Asks the Policy Server for the directory's DMS context and puts its directory object into context. */
    SmApiResult getDirectoryContext(SmUserDirectory userDir, SmDmsConfig config, SmDmsDirectoryContext context)
        throws SmApiException;
}
