package com.ca.siteminder.sdk.agentapi.management;

/**
 * This class contains the SMSession Fields.
 */

interface SmTokenFields {

         /**
          * Interface fields are implicitly public, static and final, so the explicit modifiers
          * change nothing. The interface itself is package-private, so only this package sees
          * these names.
          */
         public  static final String SSOTOKEN_FIELD_VERSION        = "VER";             // the version
         public  static final String SSOTOKEN_FIELD_NAME           = "NAME";            // the name of the user that is valid for the zone that protects the resource
         public  static final String SSOTOKEN_FIELD_DN             = "DN";              // a DN the user maps to
         public  static final String SSOTOKEN_FIELD_IPADDRESS      = "IPADDRESS";
         public  static final String SSOTOKEN_FIELD_SESSIONID      = "SRVSESSIONID";
         public  static final String SSOTOKEN_FIELD_SESSIONSPEC    = "SRVSESSIONSPEC";
         public  static final String SSOTOKEN_FIELD_SAVEID         = "SAVEID";
         public  static final String SSOTOKEN_FIELD_THRDP_SESS     = "SPC3";            // TP session
         public  static final String SSOTOKEN_FIELD_AUTHTIME       = "AUTHTIME";        // the time in unix format that the user was authenticated
         public  static final String SSOTOKEN_FIELD_LASTACCTIME    = "LASTACCESSTIME";  // time in unix format for last successful authorization
         public  static final String SSOTOKEN_FIELD_MAXTIMEOUT     = "MAXTIMEOUT";      // the max timeout in minutes from last time for a user before re authentication required
         public  static final String SSOTOKEN_FIELD_IDLETIMEOUT    = "IDLETIMEOUT";     // the time for which if the idle session is not renewed, the session is lost
         public  static final String SSOTOKEN_FIELD_ZONENAME       = "SSOZONE";         // the zone's name
         public  static final String SSOTOKEN_FIELD_SESSIONDOMAIN  = "TARGETH";         // session Domain Name
           public  static final String COOKIE_SEPARATOR  = "=";

          public  static final String TOKEN_SEPARATOR  = "\t";
           public  static final String EMPTYSTRING  = "";


            /**
             * The two counts share the value 11 but are separate constants, so changing one does
             * not change the other.
             */
            public  static final int   NUM_SMIDENTITY_COOKIE_FIELDS = 11;
            public  static final int   SSO_DECODE_ATTRLIST_LEN = 11;


             /**
              * An int, unlike the string field keys above.
              */
             public  static final int SMSESSION_40_VERSION = 401;


}
