package com.talbevel.sdk.apiutil;

/**
 * Names the commands sent to the Policy Server (instances of this class; the name is the tunnel
 * function) and the keys of their request and reply properties (Strings). Commands whose name ends
 * in "NoAdminCheck" skip the check that the session's administrator manages the directory.
 */
public final class SmApiConstants
{
    // policy API reads
    public static final SmApiConstants POLICYAPI_CMD_GET_ADMIN_USERDIRS = new SmApiConstants("GetAdminUserDirs");
    public static final SmApiConstants POLICYAPI_CMD_GET_USER_DIRECTORY = new SmApiConstants("GetUserDirectory");

    // DMS API commands
    public static final SmApiConstants DMSAPI_CMD_GET_DIRECTORY_CONTEXT = new SmApiConstants("GetDirectoryContext");
    public static final SmApiConstants DMSAPI_CMD_CHANGE_PASSWORD = new SmApiConstants("ChangePassword");
    public static final SmApiConstants DMSAPI_CMD_GET_USER_PWSTATE = new SmApiConstants("GetUserPWState");
    public static final SmApiConstants DMSAPI_CMD_GET_PROPERTIES = new SmApiConstants("GetProperties");
    public static final SmApiConstants DMSAPI_CMD_GET_PROPERTIES_NO_ADMIN_CHECK = new SmApiConstants("GetPropertiesNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_CREATE = new SmApiConstants("Create");
    public static final SmApiConstants DMSAPI_CMD_CREATE_NO_ADMIN_CHECK = new SmApiConstants("CreateNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_DELETE = new SmApiConstants("Delete");
    public static final SmApiConstants DMSAPI_CMD_DELETE_NO_ADMIN_CHECK = new SmApiConstants("DeleteNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_SET_PROPERTIES = new SmApiConstants("SetProperties");
    public static final SmApiConstants DMSAPI_CMD_SET_PROPERTIES_NO_ADMIN_CHECK = new SmApiConstants("SetPropertiesNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_SET_OBJECTCLASS = new SmApiConstants("SetObjectClass");
    public static final SmApiConstants DMSAPI_CMD_SET_OBJECTCLASS_NO_ADMIN_CHECK = new SmApiConstants("SetObjectClassNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_ADD_TO_GROUP = new SmApiConstants("AddToGroup");
    public static final SmApiConstants DMSAPI_CMD_ADD_TO_GROUP_NO_ADMIN_CHECK = new SmApiConstants("AddToGroupNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_REMOVE_FROM_GROUP = new SmApiConstants("RemoveFromGroup");
    public static final SmApiConstants DMSAPI_CMD_REMOVE_FROM_GROUP_NO_ADMIN_CHECK = new SmApiConstants("RemoveFromGroupNoAdminCheck");
    public static final SmApiConstants DMSAPI_CMD_GET_GROUPS = new SmApiConstants("GetGroups");
    public static final SmApiConstants DMSAPI_CMD_GET_GROUPS_NO_ADMIN_CHECK = new SmApiConstants("GetGroupsNoAdminCheck");

    /** Request: an object name (the admin of GetAdminUserDirs, the directory of GetUserDirectory). */
    public static final String POLICYAPI_KEY_NAME = "Name";
    /** Reply of GetAdminUserDirs: a Vector of directory names. */
    public static final String POLICYAPI_KEY_USERDIRS = "UserDirs";

    /** Request: the DN of a group. */
    public static final String DMSAPI_KEY_GROUP = "group";
    /** Request: a Boolean, true to follow groups that hold groups. */
    public static final String DMSAPI_KEY_RECURSIVE = "recursive";
    /** Request of ChangePassword: the new password, the old one and a Boolean, true to skip the old one's check. */
    public static final String DMSAPI_KEY_NEW_PASSWORD = "newpassword";
    public static final String DMSAPI_KEY_OLD_PASSWORD = "oldpassword";
    public static final String DMSAPI_KEY_ADMIN_RESET = "adminreset";
    /** Reply of GetUserPWState: times in milliseconds since 1970, 0 for never. */
    public static final String DMSAPI_KEY_LAST_PWCHANGE = "lastpwchangetime";
    public static final String DMSAPI_KEY_LAST_LOGIN = "lastlogintime";
    public static final String DMSAPI_KEY_DISABLED = "disabledtime";

    private String m_szName;

    private SmApiConstants(String name)
    {
        m_szName = name;
    }

    /** Returns the command name. */
    public String getName()
    {
        return m_szName;
    }

    public String toString()
    {
        return m_szName;
    }
}
