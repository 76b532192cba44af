package com.ca.siteminder.sdk.agentapi;

/**
 * This interface defines all of the response attributes for use with the 
 * Sm handle. 
 */
public interface SmAgentApiAttributeConstants 
{
    // Basic Response Attributes
    int ATTR_AUTH_DIR_NAME      = 213;
    int ATTR_AUTH_DIR_SERVER    = 214;
    int ATTR_AUTH_DIR_NAMESPACE = 215;
    int ATTR_USERMSG            = 216;
    int ATTR_USERDN             = 218;

    // variable length response attributes
    int ATTR_AUTH_DIR_OID            = 151;
    int ATTR_USERUNIVERSALID         = 152;
    
    int ATTR_IDENTITYSPEC            = 156;
    int ATTR_STATUS_MESSAGE          = 158;
    /**
     * SmRegHost reads the tunnel reply only from the attribute with this ID. The first line of its
     * value holds the status token.
     */
    int ATTR_SERVICE_DATA            = 164;
    
    int ATTR_STARTSESSIONTIME        = 154;
    int ATTR_LASTSESSIONTIME         = 155;

    int ATTR_DEVICENAME              = 200;
    
    int ATTR_SESSIONID               = 205;
    int ATTR_CLIENTIP                = 208;
    int ATTR_SESSIONSPEC             = 209;

    int ATTR_USERNAME                = 210;

    int ATTR_IDLESESSIONTIMEOUT      = 225;
    int ATTR_MAXSESSIONTIMEOUT       = 226;
    int ATTR_DENIEDREDIRECT          = 227;
    int ATTR_SSOZONE                 = 228;
    int ATTR_SESSIONDOMAIN           = 229;

    // Basic Request Attribute Flags
    int SM_AGENTAPI_REQATTR_FLAGS_NONE               = 0;
    /**
     * Request and response flags are separate sets. A request uses 1 to mark a delete, and a
     * response uses 2 to mark an unresolved attribute.
     */
    int SM_AGENTAPI_REQATTR_FLAGS_DELETE             = 1;

    // Basic Response Attribute Flags
    int SM_AGENTAPI_RESPATTR_FLAGS_NONE              = 0;
    int SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED        = 2;
}
