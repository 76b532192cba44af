package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiObject;

/**
 * DMS client settings, applied to each outgoing command just before it is sent. The default
 * configuration holds no setting, so it leaves the command as it is.
 */
public class SmDmsConfig
{
    /** Applies the settings to the command and returns it. */
    public SmApiObject encodeCommand(SmApiObject command)
    {
        return command;
    }
}
