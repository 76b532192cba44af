/*
 * Declares int constants that name attribute identifiers, with no methods and no state of its own.
 * The values fall into two groups: a contiguous run of session-ticket fields numbered 1 to 22 with
 * a matching count, and a second range that starts at 0x7f and climbs with gaps to 0xf0. The group
 * ends with a single upper bound far above every other value. A class that implements the
 * interface can use the constants by their simple names. Code compares against the numbers
 * themselves, so changing a value changes which attribute it matches.
 */
package com.ca.siteminder.sdk.agentapi.tli;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * add nothing. Each value is a compile-time constant, which lets it serve as a case label in a
 * switch.
 */
public interface SmAgentTliAttributeIds {
    /**
     * Session-ticket ids run from 1 to 22 in order, with no gaps and no repeats, and the trailing
     * comments give each value in decimal. A new ticket field would take 0x17 and would need the
     * count below raised to match.
     */
    public static final int SmAgentTli_SessionTicketVersion               = 0x00000001;  // 1
    public static final int SmAgentTli_SessionTicketStartTime             = 0x00000002;  // 2
    public static final int SmAgentTli_SessionTicketLastTime              = 0x00000003;  // 3
    public static final int SmAgentTli_SessionTicketMaxTimeout            = 0x00000004;  // 4
    public static final int SmAgentTli_SessionTicketIdleTimeout           = 0x00000005;  // 5
    public static final int SmAgentTli_SessionTicketLevel                 = 0x00000006;  // 6
    public static final int SmAgentTli_SessionTicketId                    = 0x00000007;  // 7
    public static final int SmAgentTli_SessionTicketIp                    = 0x00000008;  // 8
    public static final int SmAgentTli_SessionTicketDn                    = 0x00000009;  // 9
    public static final int SmAgentTli_SessionTicketDirOid                = 0x0000000a;  // 10
    public static final int SmAgentTli_SessionTicketDirName               = 0x0000000b;  // 11
    public static final int SmAgentTli_SessionTicketUnivId                = 0x0000000c;  // 12
    public static final int SmAgentTli_SessionTicketType                  = 0x0000000d;  // 13
    public static final int SmAgentTli_SessionTicketAnonymous             = 0x0000000e;  // 14
    public static final int SmAgentTli_SessionTicketImpersonatorName      = 0x0000000f;  // 15
    public static final int SmAgentTli_SessionTicketLoginName             = 0x00000010;  // 16
    public static final int SmAgentTli_SessionTicketPersistent            = 0x00000011;  // 17
    public static final int SmAgentTli_SessionTicketDrift                 = 0x00000012;  // 18
    public static final int SmAgentTli_SessionTicketImpersonatorDirName   = 0x00000013;  // 19
    public static final int SmAgentTli_SessionTicketAuthContext           = 0x00000014;  // 20
    public static final int SmAgentTli_SessionTicketUserConfidenceLevel   = 0x00000015;  // 21
    public static final int SmAgentTli_SessionTicketPolicyStoreId         = 0x00000016;  // 22
    /**
     * The count is 0x16, which is 22: the number of session-ticket ids and also the highest of
     * them. A loop from 1 through the count inclusive visits each ticket id exactly once. Because
     * this value equals SmAgentTli_SessionTicketPolicyStoreId, a switch could not list both as
     * separate cases; the compiler rejects the duplicate label.
     */
    public static final int SM_AGENTTLI_SESSION_TICKET_COUNT              = 0x00000016;





    /**
     * The second range skips 0x17 through 0x7e, so nothing here overlaps a session-ticket id. This
     * block covers 0x81 through 0x87 in order.
     */
    public static final int SmAgentTli_ValidateRedirect                   = 0x00000081;
    public static final int SmAgentTli_eGovNegResponse                    = 0x00000082;
    public static final int SmAgentTli_OpenFormatCookie                   = 0x00000083;
    public static final int SmAgentTli_CacheEntry                         = 0x00000084;
    public static final int SmAgentTli_ServiceToken                       = 0x00000085;
    public static final int SmAgentTli_EnableProfiling                    = 0x00000086;
    public static final int SmAgentTli_AuthAccept_SessionVariable         = 0x00000087;

    /**
     * 0x88 and 0x89 follow straight on from 0x87.
     */
    public static final int SmAgentTli_AuthContext                        = 0x00000088;
    public static final int SmAgentTli_AuthUPN                            = 0x00000089;

    /**
     * These two ids, 0x7f and 0x80, are declared after 0x89 but are lower in value, so declaration
     * order is not numeric order. 0x7f is the lowest id in the whole second range.
     */
    public static final int SmAgentTli_DelExpiryDataOnRead                = 0x0000007f;
    public static final int SmAgentTli_ExpiryDataType                     = 0x00000080;
    /**
     * 0x8a and 0x8b pick up directly after 0x89, leaving the run from 0x7f to 0x8b unbroken.
     */
    public static final int SmAgentTli_AuthSecurityContext                = 0x0000008a;
    public static final int SmAgentTli_AuthDomainName                     = 0x0000008b;

    /**
     * Three consecutive ids, 0x8c through 0x8e, continue that run without a gap.
     */
    public static final int SmAgentTli_SessionVarName                     = 0x0000008c;
    public static final int SmAgentTli_SessionVarData                     = 0x0000008d;
    public static final int SmAgentTli_SessionVarFlags                    = 0x0000008e;

    /**
     * From 0x8f to 0xa8 the ids rise by one each line, 26 values in all, with no gaps or repeats.
     */
    public static final int SmAgentTli_ConfigType                         = 0x0000008f;
    public static final int SmAgentTli_ConfigData                         = 0x00000090;
    public static final int SmAgentTli_MonitoringData                     = 0x00000091;
    public static final int SmAgentTli_VarsToBeResolved                   = 0x00000092;
    public static final int SmAgentTli_VarsResolved                       = 0x00000093;
    public static final int SmAgentTli_ManagementCommand                  = 0x00000094;
    public static final int SmAgentTli_ManagementData                     = 0x00000095;
    public static final int SmAgentTli_DomainOid                          = 0x00000096;
    public static final int SmAgentTli_AuthDirOid                         = 0x00000097;
    public static final int SmAgentTli_UserUniversalId                    = 0x00000098;
    public static final int SmAgentTli_CurrentServerTime                  = 0x00000099;
    public static final int SmAgentTli_StartSessionTime                   = 0x0000009a;
    public static final int SmAgentTli_LastSessionTime                    = 0x0000009b;
    public static final int SmAgentTli_IdentitySpec                       = 0x0000009c;
    public static final int SmAgentTli_UpdateAttrOid                      = 0x0000009d;
    public static final int SmAgentTli_StatusMsg                          = 0x0000009e;
    public static final int SmAgentTli_AgentTimestamp                     = 0x0000009f;
    public static final int SmAgentTli_V3TTL                              = 0x000000a0;
    public static final int SmAgentTli_ServiceLibrary                     = 0x000000a1;
    public static final int SmAgentTli_ServiceFunction                    = 0x000000a2;
    public static final int SmAgentTli_ServiceParameter                   = 0x000000a3;
    public static final int SmAgentTli_ServiceData                        = 0x000000a4;
    public static final int SmAgentTli_AgentTimezone                      = 0x000000a5;
    public static final int SmAgentTli_AgentCipherStrength                = 0x000000a6;
    public static final int SmAgentTli_SessionDrift                       = 0x000000a7;
    public static final int SmAgentTli_BufferLimit                        = 0x000000a8;


    /**
     * The AgentInstance ids fill 0xa9 through 0xb6, 14 values. After 0xb6, the values 0xb7 through
     * 0xbb are assigned to nothing.
     */
    public static final int SmAgentTli_AgentInstance_GUID                 = 0x000000a9;
    public static final int SmAgentTli_AgentInstance_AgentProductType     = 0x000000aa;
    public static final int SmAgentTli_AgentInstance_AgentProductVersion  = 0x000000ab;
    public static final int SmAgentTli_AgentInstance_AIHI                 = 0x000000ac;
    public static final int SmAgentTli_AgentInstance_AgentIdFile          = 0x000000ad;
    public static final int SmAgentTli_AgentInstance_AgentProductSubType  = 0x000000ae;
    public static final int SmAgentTli_AgentInstance_ACOName              = 0x000000af;
    public static final int SmAgentTli_AgentInstance_HCOName              = 0x000000b0;
    public static final int SmAgentTli_AgentInstance_HostName             = 0x000000b1;
    public static final int SmAgentTli_AgentInstance_IPAddress            = 0x000000b2;
    public static final int SmAgentTli_AgentInstance_OSType               = 0x000000b3;
    public static final int SmAgentTli_AgentInstance_TrustedHost          = 0x000000b4;
    public static final int SmAgentTli_AgentInstance_FIPSMode             = 0x000000b5;
    public static final int SmAgentTli_AgentInstance_SystemIPAddresses    = 0x000000b6;

    /**
     * The Management ids resume at 0xbc and run without a break through 0xc7, ending with the
     * timestamp.
     */
    public static final int SmAgentTli_Management_ConfigUpdate             = 0x000000bc;
    public static final int SmAgentTli_Management_AffiliateKeyUpdate       = 0x000000bd;
    public static final int SmAgentTli_Management_AgentKeyUpdate_Next      = 0x000000be;
    public static final int SmAgentTli_Management_AgentKeyUpdate_Last      = 0x000000bf;
    public static final int SmAgentTli_Management_AgentKeyUpdate_Current   = 0x000000c0;
    public static final int SmAgentTli_Management_AgentKeyUpdate_Persistent = 0x000000c1;
    public static final int SmAgentTli_Management_FlushAll                 = 0x000000c2;
    public static final int SmAgentTli_Management_FlushAllUsers            = 0x000000c3;
    public static final int SmAgentTli_Management_FlushThisUser            = 0x000000c4;
    public static final int SmAgentTli_Management_FlushAllRealms           = 0x000000c5;
    public static final int SmAgentTli_Management_FlushThisRealm           = 0x000000c6;
    public static final int SmAgentTli_ManagementTimestamp                 = 0x000000c7;


    /**
     * 0xc8 through 0xdf form one unbroken block of 24 ids. The uneven column alignment has no
     * effect on the values.
     */
    public static final int SmAgentTli_DeviceName               = 0x000000c8;
    public static final int SmAgentTli_Resource             = 0x000000c9;
    public static final int SmAgentTli_Action           = 0x000000ca;
    public static final int SmAgentTli_RealmName            = 0x000000cb;
    public static final int SmAgentTli_RealmOid         = 0x000000cc;
    public static final int SmAgentTli_SessionId            = 0x000000cd;
    public static final int SmAgentTli_CertBinary           = 0x000000ce;
    public static final int SmAgentTli_CertUserDN           = 0x000000cf;
    public static final int SmAgentTli_ClientIp         = 0x000000d0;
    public static final int SmAgentTli_SessionSpec          = 0x000000d1;
    public static final int SmAgentTli_UserName         = 0x000000d2;
    public static final int SmAgentTli_UserPassword         = 0x000000d3;
    public static final int SmAgentTli_Reason           = 0x000000d4;
    public static final int SmAgentTli_AuthDirName          = 0x000000d5;
    public static final int SmAgentTli_AuthDirServer            = 0x000000d6;
    public static final int SmAgentTli_AuthDirNamespace         = 0x000000d7;
    public static final int SmAgentTli_UserMsg          = 0x000000d8;
    public static final int SmAgentTli_Server           = 0x000000d9;
    public static final int SmAgentTli_UserDN           = 0x000000da;
    public static final int SmAgentTli_RealmCredentials         = 0x000000db;
    public static final int SmAgentTli_FormLocation         = 0x000000dc;
    public static final int SmAgentTli_TransactionId            = 0x000000dd;
    public static final int SmAgentTli_CertIssuerDN         = 0x000000de;
    public static final int SmAgentTli_AuthSchemeName           = 0x000000df;

    /**
     * 0xe0 is skipped, so the two session timeout ids take 0xe1 and 0xe2.
     */
    public static final int SmAgentTli_IdleSessionTimeout               = 0x000000e1;
    public static final int SmAgentTli_MaxSessionTimeout                = 0x000000e2;

    /**
     * These four ids, 0xe3 through 0xe6, continue straight on from 0xe2.
     */
    public static final int SmAgentTli_DeniedRedirect               = 0x000000e3;
    public static final int SmAgentTli_DeniedText                   = 0x000000e4;
    public static final int SmAgentTli_AcceptRedirect               = 0x000000e5;
    public static final int SmAgentTli_AcceptText                   = 0x000000e6;

    /**
     * 0xe7 through 0xef go unused, which leaves 0xf0 as the highest ordinary id in the interface.
     */
    public static final int SmAgentTli_AuthChainSpec                    = 0x000000f0;

    /**
     * 0x270f is 9999 in decimal, well above 0xf0. Every other constant here is below it, so it
     * bounds the range of ids rather than naming an attribute.
     */
    public static final int SmAgentTli_LastAttribute                = 0x0000270f; // last possible

}
