package com.talbevel.sdk.dmsapi;

/**
 * What SmDmsApi.getDirectoryContext fills in: the directory object, which carries the session,
 * realm, user directory and configuration for every later DMS command.
 */
public class SmDmsDirectoryContext
{
    private SmDmsDirectory m_dmsDirectory = null;

    /** Returns the directory object, or null before a successful getDirectoryContext. */
    public SmDmsDirectory getDmsDirectory()
    {
        return m_dmsDirectory;
    }

    void setDmsDirectory(SmDmsDirectory dmsDirectory)
    {
        m_dmsDirectory = dmsDirectory;
    }
}
