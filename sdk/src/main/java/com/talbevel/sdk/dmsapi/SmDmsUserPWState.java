package com.talbevel.sdk.dmsapi;

import com.talbevel.sdk.apiutil.SmApiConstants;

import java.util.Date;
import java.util.Hashtable;

/**
 * A user's password state: when the password last changed, when the user last logged in and when
 * the account was disabled. A time never reached reads as the start of 1970, so no getter returns
 * null.
 */
public class SmDmsUserPWState
{
    private Date m_lastPWChangeTime = new Date(0);
    private Date m_lastLoginTime = new Date(0);
    private Date m_disabledTime = new Date(0);

    public Date getLastPWChangeTime()
    {
        return m_lastPWChangeTime;
    }

    public Date getLastLoginTime()
    {
        return m_lastLoginTime;
    }

    public Date getDisabledTime()
    {
        return m_disabledTime;
    }

    /** Reads the three times, in milliseconds since 1970; a missing one reads as 0. */
    void readProperties(Hashtable h)
    {
        m_lastPWChangeTime = getDate(h, SmApiConstants.DMSAPI_KEY_LAST_PWCHANGE);
        m_lastLoginTime = getDate(h, SmApiConstants.DMSAPI_KEY_LAST_LOGIN);
        m_disabledTime = getDate(h, SmApiConstants.DMSAPI_KEY_DISABLED);
    }

    private static Date getDate(Hashtable h, String key)
    {
        Object value = h.get(key);
        return new Date((value == null) ? 0 : Long.parseLong(value.toString()));
    }
}
