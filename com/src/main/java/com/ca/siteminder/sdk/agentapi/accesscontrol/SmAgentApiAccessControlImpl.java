package com.ca.siteminder.sdk.agentapi.accesscontrol;

import static com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds.*;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import talbevel.siteminder.javaagent.AttributeList;

/*************************************************************************************************************
 * Description:
 * Implementation of SmAgentApiAccessControl interface
 *************************************************************************************************************/


public class SmAgentApiAccessControlImpl implements SmAgentApiAccessControl, SmAgentApiConstants {


    /**
     * Used as the class tag in Util.display log lines.
     */
    private static final String CLASS_NAME = "SmAgentApiAccessControlImpl";
    
    private static final String MESSAGES_CLASSNAME = SmAccessControlMessages.getName();
    /**
     * Loaded once, when the class is initialized. A missing bundle makes class initialization
     * fail, and a missing key throws MissingResourceException from the getString call that asks
     * for it.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    // Realm credentials value for "authentication chaining"
    private static final int SM_AUTHAPI_CRED_AUTHCHAIN = 0x00020000;
    
    /************************************************************************************************************
     * Data members
     ************************************************************************************************************/


    private SmAgentApiConnection m_connection = null;


    /************************************************************************************************************
     * Method: public SmAgentApiAccessControlImpl(SmAgentApiConnection connection)
     * Description: Constructor
     *
     * @param connection    Connection to the Talbevel Policy Server used by all API functions.
     *
     * Exceptions thrown: None
     ************************************************************************************************************/


    public SmAgentApiAccessControlImpl(SmAgentApiConnection connection) {
        // The connection is stored as given and may be null; every public call checks it before
        // doing anything else. Each call is one request and response exchange over this
        // connection, and the class keeps no other per-instance state.
        m_connection = connection;
    }


    /************************************************************************************************************
     * Method: public SmResourceProtectionResult isProtected( String transactionId, SmUserAgentDef
     * userAgentDef, SmResourceContextDef resourceContextDef) throws SmAgentApiAccessControlException,
     * SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Query Talbevel Policy Server to determine whether a resource is protected.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     *
     * Return value:
     * SmResourceProtectionResult - Returns whether resource is protected, along with the realm definition.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException - Either an invalid resource or user agent definition was passed
     * into function or the request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmResourceProtectionResult isProtected( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{

        // Checked on every call rather than in the constructor, so the same instance reports
        // M_UNINITIALIZED_CONNECTION once its connection is closed. Error code -3 marks this case,
        // -4 an invalid argument, and -1 a response that cannot be used.
        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        // A missing action is sent as an empty value rather than rejected, while server and
        // resource are required.
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        // The connection derives the agent name from the resource context; without one, no request
        // is built.
        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(9);

        try {

            // Ids 208 and 221 are added only when the caller supplied a client address or
            // transaction id. Ids 200, 217, 201 and 202 are always sent.
            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. It exists because String.getBytes(String) declares the checked exception.
            throw new SmAgentApiAccessControlException(e);
        }

        // One-element array used as an out parameter: processRequest stores its status in
        // status[0]. A non-zero status is thrown as the exception code before the response is
        // examined, so a response that arrived with a failure status is never parsed.
        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        // Type 2 means protected (true) and 3 means not protected (false). Any other type is
        // rejected rather than treated as false.
        boolean result = false;
        if (code == 2)
            result = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        String realmName = null;
        String domainOid = null;
        String realmOid = null;
        String formLoc = null;

        // -1 means the response carried no id 219 attribute; see the 219 case for how 0 arises
        // instead.
        int credentials = -1;

        List attributes = response.getAttributes();

        if (attributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Null entries are skipped. If an id repeats, the last occurrence wins, because each case
        // overwrites its variable. Ids not handled here are ignored but remain in the list
        // returned below.
        for(Iterator it = attributes.iterator(); it.hasNext(); ) {

            SmAttribute attr = (SmAttribute)it.next();

            if (attr == null)
                continue;

            try {

                switch(attr.getId()) {

                    case SmAgentTli_RealmOid:
                        realmOid = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_RealmName:
                        realmName = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_DomainOid:
                        domainOid = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_RealmCredentials:
                        // An id 219 attribute with a null or empty value yields 0. When no id 219
                        // attribute is present at all, credentials keeps -1. Callers can therefore
                        // tell "absent" from "present but empty".
                        byte[] attrValue = attr.getValue();
                        if ((attrValue == null) || (attrValue.length <= 0)) {
                            // Assume credentials is 0 if this attr is returned w/no binary data.
                            credentials = 0;
                        }
                        else {
                            // The value is decimal text, not a four-byte int like the session
                            // attributes read by the other methods. Example: the bytes of "131072"
                            // give 131072, which equals SM_AUTHAPI_CRED_AUTHCHAIN. Non-numeric
                            // text raises NumberFormatException, which is reported below as
                            // M_INVALID_ATTRIBUTE_VALUE.
                            credentials = Integer.parseInt(new String(attrValue, "UTF-8"));
                        }
                        break;

                    case SmAgentTli_FormLocation:
                        formLoc = new String(attr.getValue(), "UTF-8");
                        break;
                    default:
                        break;

                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }

        // Any of realmName, realmOid, domainOid and formLoc stays null when its id was absent from
        // the response.
        SmRealmDef realmDef = new SmRealmDef(realmName, realmOid, domainOid, credentials, formLoc);

        // The result carries the full response attribute list, including the ids already decoded
        // into realmDef above. The login, validate, authorize and audit methods instead pass on
        // only the ids they do not decode.
        return new SmResourceProtectionResult(result, response.getAttributes(), realmDef);
    }


    /**
     * Description     Query Talbevel Policy Server to determine whether a
     *                 resource is protected (DLP)
     *
     * Parameters      transactionId         An identifier for this function
     *                                       call (optional).
     * @param userAgentDef           User agent attributes (required).
     * @param resourceContextDef     Resource attributes (required).
     *
     * Exceptions      SmAgentApiAccessControlException
     *                 SmAgentApiConnectionException
     *                 SmAgentApiNotInitializedException
     *
     * @return          SmResourceProtectionResult - Returns whether resource is protected.
     */
    @Override
    public SmResourceProtectionResult isProtectedDLP( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, 
           SmAgentApiNotInitializedException{

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        // Same exchange as isProtected, but with request type 15 instead of 9. The response is
        // decoded the same way except for the id 219 case.
        request.setType(15);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        boolean result = false;
        if (code == 2)
            result = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        String realmName = null;
        String domainOid = null;
        String realmOid = null;
        String formLoc = null;

        int credentials = -1;

        List attributes = response.getAttributes();

        if (attributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = attributes.iterator(); it.hasNext(); ) {

            SmAttribute attr = (SmAttribute)it.next();

            if (attr == null)
                continue;

            try {

                switch(attr.getId()) {

                    case SmAgentTli_RealmOid:
                        realmOid = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_RealmName:
                        realmName = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_DomainOid:
                        domainOid = new String(attr.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_RealmCredentials:
                        // Here there is no empty-value default as in isProtected: the value always
                        // goes through parseInt. An empty value therefore raises
                        // NumberFormatException and surfaces as M_INVALID_ATTRIBUTE_VALUE.
                        credentials = Integer.parseInt(new String(attr.getValue(), "UTF-8"));
                        break;

                    case SmAgentTli_FormLocation:
                        formLoc = new String(attr.getValue(), "UTF-8");
                        break;
                    default:
                        break;

                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }

        SmRealmDef realmDef = new SmRealmDef(realmName, realmOid, domainOid, credentials, formLoc);

        return new SmResourceProtectionResult(result, response.getAttributes(), realmDef);
    }


    /************************************************************************************************************
     * Method: public SmAuthenticationResult login(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int
     * authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException,
     * SmAgentApiNotInitializedException
     * Description: Pass credentials to Talbevel Policy Server to authenticate a user.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID and authentication scheme (required). The
     * OID is typically obtained by calling isProtected() for a resource and returning the realmDef.
     * @param credentials           User authentication data (required).
     * @param authReason            Identifier for type of authentication login.
     *
     * Return value:
     * SmAuthenticationResult - Result of the authentication.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmAuthenticationResult login( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int
        authReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{

        // Same as loginEx with no session, so empty session id and spec values are sent.
        return loginEx(transactionId, userAgentDef, resourceContextDef, realmDef, credentials, null, authReason);
    }


    /************************************************************************************************************
     * Method: public SmAuthenticationResult loginEx( String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
     * SmSessionDef sessionDef, int authReason)  throws SmAgentApiAccessControlException,
     * SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Pass credentials to Talbevel Policy Server to authenticate a user.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID and authentication scheme (required). The
     * OID is typically obtained by calling isProtected for a resource and returning the realmDef.
     * @param credentials           User authentication data (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (optional).
     * @param authReason            Identifier for type of authentication login.
     *
     * Return value:
     * SmAuthenticationResult - Result of the authentication.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    public SmAuthenticationResult loginEx(String transactionId, SmUserAgentDef userAgentDef, 
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
        SmSessionDef sessionDef, int authReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{

        // Forwards with no attribute list, so nothing is forwarded under id 240 even for realms
        // with chaining credentials.
        return loginAdv(transactionId, userAgentDef, resourceContextDef, realmDef, credentials, sessionDef, authReason, null);
    }


    /************************************************************************************************************
     * Method: public SmAuthenticationResult loginAdv( String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
     * SmSessionDef sessionDef, int authReason, AttributeList attrInList)
     * throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException 
     * 
     * Description: Pass credentials to Talbevel Policy Server to authenticate a user.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID and authentication scheme (required). The
     * OID is typically obtained by calling isProtected for a resource and returning the realmDef.
     * @param credentials           User authentication data (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (optional).
     * @param authReason            Identifier for type of authentication login.
     * @param attrInList            list of attributes packaged with the request; used only for realms with
     * authentication chaining credentials.
     *
     * Return value:
     * SmAuthenticationResult - Result of the authentication.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/

    public SmAuthenticationResult loginAdv(String transactionId, SmUserAgentDef userAgentDef, 
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials,
        SmSessionDef sessionDef, int authReason, AttributeList attrInList)
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{

        // Log lines from loginAdv, and through it from login and loginEx, are tagged with this
        // name.
        final String CLASS_METHOD = "login";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        // The resource context is checked before the realm, user agent and credentials. When
        // several arguments are invalid, the error reported is M_INVALID_RESOURCE_CONTEXT.
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";
        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }
        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if (credentials == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_CREDS"));
        }
        // A session is optional here, but when given, both id and spec must be non-null. A
        // half-filled session is rejected rather than sent.
        if (sessionDef != null) {
            if ((sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
                throw new SmAgentApiAccessControlException(-4,
                    c_bundle.getString("M_INVALID_SESSION"));
            }
        }
        // A realm without an OID yields a plain failed result with no server round trip. This
        // check comes after argument validation, so invalid arguments still throw, and before the
        // agent name lookup.
        if (realmDef.getOid() == null) {
            return new SmAuthenticationResult(false);
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(1);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            if (sessionDef != null) {
                request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
                request.setAttribute(SmAgentTli_SessionSpec, 
                    sessionDef.getSpec().getBytes("UTF-8"));
            }
            else {
                // Without a session, ids 205 and 209 are still sent, with empty values, so a login
                // request always carries both ids.
                request.setAttribute(SmAgentTli_SessionId, "".getBytes("UTF-8"));
                request.setAttribute(SmAgentTli_SessionSpec, "".getBytes("UTF-8"));
            }
            //
            // Pass any attributes that we received earlier.
            //
            if( realmDef.getCredentials() ==  SM_AUTHAPI_CRED_AUTHCHAIN
                && attrInList != null ) {
                // Reached only when the realm's credentials equal SM_AUTHAPI_CRED_AUTHCHAIN
                // exactly (0x00020000, which is 131072) and a list was given. The test is
                // equality, not a bit test, so a credentials value that has this bit plus other
                // bits forwards nothing.
                int numAttrInList = attrInList.getAttributeCount();
                for( int cnt = 0; cnt < numAttrInList; cnt ++ ) {
                    // Only entries with id 240 are copied; every other id in attrInList is
                    // dropped. Each match goes through setAttribute with id 240, in list order.
                    if( attrInList.getAttributeAt(cnt).id == SmAgentTli_AuthChainSpec )
                         request.setAttribute(SmAgentTli_AuthChainSpec,
                                 attrInList.getAttributeAt(cnt).value);
                }
            }
            // authReason is always sent here, including 0, as four big-endian bytes; authorize and
            // logout send it only when it is non-zero.
            request.setAttribute(SmAgentTli_Reason, getBinaryIntValue(authReason));

            // Each credential field is optional and sent only when set, so a credentials object
            // with every field null still produces a request. The binary credentials go as raw
            // bytes, without UTF-8 encoding.
            if (credentials.getName() != null)
                request.setAttribute(SmAgentTli_UserName,
                    credentials.getName().getBytes("UTF-8"));
            if (credentials.getPassword() != null)
                request.setAttribute(SmAgentTli_UserPassword,
                    credentials.getPassword().getBytes("UTF-8"));
            if (credentials.getCertUserDN() != null)
                request.setAttribute(SmAgentTli_CertUserDN,
                    credentials.getCertUserDN().getBytes("UTF-8"));
            if (credentials.getCertIssuerDN() != null)
                request.setAttribute(SmAgentTli_CertIssuerDN,
                    credentials.getCertIssuerDN().getBytes("UTF-8"));
            if (credentials.getBinaryCreds() != null)
                request.setAttribute(SmAgentTli_CertBinary, credentials.getBinaryCreds());

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        // Logged only after the status and null checks, so failed exchanges never reach this line.
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                "TLI auth response status = " + status[0] + ", type = " + response.getType());

        int code = response.getType();

        boolean result = false;
        boolean challenge = false;

        // Type 2 is success and 3 is plain failure. Type 4 is a challenge: result stays false and
        // challenge is true. Any other type throws rather than being treated as failure.
        if (code == 2)
            result = true;
        else if (code == 4)
            challenge = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        // reason defaults to 0, and the time and timeout fields default to -1, when the matching
        // attribute is missing from the response.
        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        // Login defaults the session id and spec to empty strings, so a result without id 205 or
        // 209 holds "". Validate, authorize and audit default them to null instead.
        String sessionId = "";
        String sessionSpec = "";

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        // A type 3 failure may arrive without an attribute list and is then returned as a bare
        // failed result. For types 2 and 4 a missing list is an error.
        if (responseAttributes == null) {
            if( code == 3 ) 
                 return new SmAuthenticationResult(false);
            else
                 throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_LIST_ATTRIBUTES")); 
        }
        // Null entries are skipped. Ids decoded into reason, session times or session id and spec
        // are consumed. Every other id is passed on in resultAttributes, in response order. If a
        // decoded id repeats, the last occurrence wins.
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        // Reads the first four bytes of the value as a big-endian int, the layout
                        // getBinaryIntValue writes; bytes after the fourth are ignored. Example:
                        // 00 00 00 07 gives 7.
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Processing tli attr reason - setting = " + reason);
                         break;

                    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;
                  
                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                               "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        // The returned session is built from the response values, not from the sessionDef passed
        // in.
        SmSessionDef session = new SmSessionDef(idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        return new SmAuthenticationResult(result, resultAttributes, reason, session, challenge);
    }


    /************************************************************************************************************
     * Method: public SmAuthenticationResult validate(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef) throws
     * SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Validate a user by passing the session ID and session specification to Policy Server.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID (required). The OID is typically obtained
     * by calling isProtected() for a resource and returning a SmRealmDef class object.
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (required).
     *
     * Return value:
     * SmAuthenticationResult - Result of the validation.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmAuthenticationResult validate( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef,
        SmSessionDef sessionDef) throws SmAgentApiAccessControlException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException{
        final String CLASS_METHOD = "validate";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }
        // Unlike loginAdv, validate requires a session with both id and spec. A missing session
        // throws instead of being sent as empty values.
        if ((sessionDef == null) || (sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }
        // Checked after all argument validation and before the agent name lookup. A realm without
        // OID therefore returns a failed result without contacting the server.
        if (realmDef.getOid() == null) {
            return new SmAuthenticationResult(false);
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        // Request type 11. No credentials and no authReason are sent; only the session id and
        // spec, with the realm and resource, identify the user.
        request.setType(11);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action,
                action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec,
                sessionDef.getSpec().getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        boolean result = false;
        boolean challenge = false;

        if (code == 2)
            result = true;
        else if (code == 4)
            challenge = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        String sessionId = null;
        String sessionSpec = null;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        // Unlike login, a null attribute list is an error for every response type, including 3.
        if (responseAttributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                         break;

		    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        // The returned session comes from the response; id and spec stay null when the response
        // omits ids 205 and 209.
        SmSessionDef session = new SmSessionDef(idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        return new SmAuthenticationResult(result, resultAttributes, reason, session, challenge);

    }

    /************************************************************************************************************
     * Method: public SmAuthenticationResult validateServiceToken(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef) throws
     * SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Validate a service token passed in the session definition.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID (required). The OID is typically obtained
     * by calling isProtected() for a resource and returning a SmRealmDef class object.
     * @param sessionDef            Token in sessionDef (required).
     *
     * Return value:
     * SmAuthenticationResult - Result of the validation.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    public SmAuthenticationResult validateServiceToken( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef,
        SmSessionDef sessionDef) throws SmAgentApiAccessControlException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException{
        // validateServiceToken shares the "validate" tag, so its log lines carry the same method
        // name as validate's.
        final String CLASS_METHOD = "validate";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }
        if ((sessionDef == null) || (sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }
        if (realmDef.getOid() == null) {
            return new SmAuthenticationResult(false);
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        // Same request layout as validate, but with type 17. Whatever sessionDef holds is sent as
        // ids 205 and 209.
        request.setType(17);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action,
                action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec,
                sessionDef.getSpec().getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        boolean result = false;
        boolean challenge = false;

        if (code == 2)
            result = true;
        else if (code == 4)
            challenge = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        String sessionId = null;
        String sessionSpec = null;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        // As in validate, a null attribute list is an error for every response type.
        if (responseAttributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                         break;

		    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        SmSessionDef session = new SmSessionDef(idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        return new SmAuthenticationResult(result, resultAttributes, reason, session, challenge);

    }
    /************************************************************************************************************
     * Method: public SmAuthorizationResult authorize(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef,  SmRealmDef realmDef, SmSessionDef sessionDef, int authReason)
     * throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Query Talbevel Policy Server to determine whether a user has permission to access a
     * resource. Unresolved variables, if any, are returned in a SmAuthorizationResult object.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (required).
     * @param authReason            Identifier for type of authentication login; sent only when non-zero.
     *
     * Return value:
     * Returns true if access is allowed, otherwise false is returned. Resolved and unresolved attributes,
     * if returned by Policy Server, are contained in the SmAuthorizationResult object.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    public SmAuthorizationResult authorize(String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{
        // Forwards with no variable lists, so neither id 146 nor id 147 is sent.
        return authorize(transactionId, userAgentDef, resourceContextDef, realmDef, sessionDef, authReason,
            null, null);
    }


    /************************************************************************************************************
     * Method: public SmAuthorizationResult authorize(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
     * String unresolvedVariables, String resolvedVariables) throws SmAgentApiAccessControlException,
     * SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Query Talbevel Policy Server to determine whether a user has permission to access a
     * resource. Unresolved variables, if any, are returned in a SmAuthorizationResult object.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (required).
     * @param authReason            Identifier for type of authentication login; sent only when non-zero.
     * @param unresolvedVariables   List of unresolved attributes (optional).
     * @param resolvedVariables     List of resolved attributes (optional).
     *
     * Return value:
     * Returns true if access is allowed, otherwise false is returned. Resolved and unresolved attributes,
     * if returned by Policy Server, are contained in the SmAuthorizationResult object.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    public SmAuthorizationResult authorize( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef, int authReason,
        String unresolvedVariables, String resolvedVariables)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{
        final String CLASS_METHOD = "authorize";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        // A null resource is not an error here: the call returns a denied result without
        // contacting the server. A null server still throws, as in the other methods.
        if (resourceContextDef.getResource() == null) {
            return new SmAuthorizationResult(false);
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }

        if ((sessionDef == null) || (sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }

        // The agent name is resolved before the OID check, so a missing agent name throws even for
        // a realm without OID. With a valid agent name, such a realm would instead return a denied
        // result.
        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        if (realmDef.getOid() == null) {
            return new SmAuthorizationResult(false);
        }

        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(10);

        try {
            // An authReason of 0 is left out of the request entirely rather than sent as four zero
            // bytes; loginAdv and verifyCredentials always send it.
            if( authReason != 0 ) {
                request.setAttribute(SmAgentTli_Reason, getBinaryIntValue(authReason));
            }

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec,
                sessionDef.getSpec().getBytes("UTF-8"));
            // The variable lists are sent as UTF-8 text under the same ids, 146 and 147, that the
            // response uses for them.
            if (unresolvedVariables != null)
                request.setAttribute(SmAgentTli_VarsToBeResolved,
                    unresolvedVariables.getBytes("UTF-8"));
            if (resolvedVariables != null)
                request.setAttribute(SmAgentTli_VarsResolved,
                    resolvedVariables.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                "TLI AZ response status = " + status[0] + ", type = " + response.getType());

        int code = response.getType();

        boolean result = false;
        boolean unresolved = false;

        // Type 2 allows access. Types 4 and 5 both deny with unresolved set, so the result does
        // not tell them apart. Type 3 denies with unresolved false. Any other type throws.
        if (code == 2)
            result = true;
        else if (code == 4) {
            unresolved = true;
        }
        else if (code == 5) {
            // also reported back as unresolved
            unresolved = true;  
        }         
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        String sessionId = null;
        String sessionSpec = null;
        // These stay null when the response has no id 146 or 147 attribute.
        String unresolvedAttributes = null;
        String resolvedAttributes = null;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        if (responseAttributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Processing tli attr reason - setting = " + reason);
                         break;

		    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                     case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_VarsToBeResolved:
                        unresolvedAttributes = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_VarsResolved:
                        resolvedAttributes = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        SmSessionDef session = new SmSessionDef( idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        // This constructor takes resolvedAttributes before unresolvedAttributes, the reverse of
        // the request, where 146 (unresolved) is added before 147 (resolved). Keep the argument
        // order when editing.
        return new SmAuthorizationResult(result, resultAttributes, reason, session, resolvedAttributes,
            unresolvedAttributes, unresolved);
    }


    /**
     * Description     Query Talbevel Policy Server to determine whether a user
     *                 has permission to access a resource (DLP). Unresolved
     *                 variables, if any, are returned in a
     *                 SmAuthorizationResult object.
     *
     * Parameters      transactionId         An identifier for this function
     *                                       call (optional).
     * @param userAgentDef           User agent attributes (required).
     * @param resourceContextDef     Resource attributes (required).
     * @param realmDef               Realm attributes, including OID (required).
     * @param sessionDef             Session attributes, including SessionID
     *                                       and SessionSpec (required).
     * @param authReason             Identifier for type of authentication
     *                                       login.
     *
     * Exceptions      SmAgentApiAccessControlException
     *                 SmAgentApiConnectionException
     *                 SmAgentApiNotInitializedException
     *
     * @return          Results of authorization
     */
    @Override
    public SmAuthorizationResult authorizeDLP(String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef,
        int authReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Forwards with no variable lists, so neither id 146 nor id 147 is sent.
        return authorizeDLP(transactionId, userAgentDef, resourceContextDef, realmDef, 
                sessionDef, authReason, null, null);
    }

    /**
     * Description     Query Talbevel Policy Server to determine whether a user
     *                 has permission to access a resource (DLP). Unresolved
     *                 variables, if any, are returned in a
     *                 SmAuthorizationResult object.
     *
     * Parameters      transactionId         An identifier for this function
     *                                       call (optional).
     * @param userAgentDef           User agent attributes (required).
     * @param resourceContextDef     Resource attributes (required).
     * @param realmDef               Realm attributes, including OID (required).
     * @param sessionDef             Session attributes, including SessionID
     *                                       and SessionSpec (required).
     * @param authReason             Identifier for type of authentication
     *                                       login.
     * @param unresolvedVariables    List of unresolved variables (optional).
     * @param resolvedVariables      List of resolved variables (optional).
     *
     * Exceptions      SmAgentApiAccessControlException
     *                 SmAgentApiConnectionException
     *                 SmAgentApiNotInitializedException
     *
     * @return          Results of authorization
     */
    @Override
    public SmAuthorizationResult authorizeDLP(String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef,
        int authReason, String unresolvedVariables, String resolvedVariables)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        final String CLASS_METHOD = "authorize";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        if (resourceContextDef.getResource() == null) {
            return new SmAuthorizationResult(false);
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";

        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }

        if ((sessionDef == null) || (sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        if (realmDef.getOid() == null) {
            return new SmAuthorizationResult(false);
        }

        SmAgentTliPacket request = new SmAgentTliPacket();
        // Same request and response handling as authorize, but with request type 16.
        request.setType(16);

        try {
            if( authReason != 0 ) {
                request.setAttribute(SmAgentTli_Reason, getBinaryIntValue(authReason));
            }

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec,
                sessionDef.getSpec().getBytes("UTF-8"));
            if (unresolvedVariables != null)
                request.setAttribute(SmAgentTli_VarsToBeResolved,
                    unresolvedVariables.getBytes("UTF-8"));
            if (resolvedVariables != null)
                request.setAttribute(SmAgentTli_VarsResolved,
                    resolvedVariables.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = 
            (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], 
                    c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                "TLI AZ response status = " + status[0] + ", type = " + response.getType());

        int code = response.getType();

        boolean result = false;
        boolean unresolved = false;

        if (code == 2)
            result = true;
        else if (code == 4) {
            unresolved = true;
        }
        else if (code == 5) {
            // also reported back as unresolved
            unresolved = true;  
        }         
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        String sessionId = null;
        String sessionSpec = null;
        String unresolvedAttributes = null;
        String resolvedAttributes = null;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        if (responseAttributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Processing tli attr reason - setting = " + reason);
                         break;

		    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                     case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_VarsToBeResolved:
                        unresolvedAttributes = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_VarsResolved:
                        resolvedAttributes = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        SmSessionDef session = new SmSessionDef( idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        return new SmAuthorizationResult(result, resultAttributes, reason, session, resolvedAttributes,
            unresolvedAttributes, unresolved);
    }


    /************************************************************************************************************
     * Method: public SmAgentApiResult logout(String transactionId, SmUserAgentDef userAgentDef, SmSessionDef
     * sessionDef, int authReason) throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException 
     *
     * Description: Query Talbevel Policy Server to destroy a user session.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (required).
     * @param authReason            Identifier for type of authentication login; sent only when non-zero.
     *
     * Return value:
     * Returns the success or failure of the logout operation.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmAgentApiResult logout( String transactionId, SmUserAgentDef userAgentDef,
        SmSessionDef sessionDef, int authReason) throws SmAgentApiAccessControlException,
        SmAgentApiNotInitializedException{

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }

        // A null sessionDef throws. A session missing its id or spec instead returns a failed
        // result without contacting the server.
        if (sessionDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }
        if ((sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            return new SmAgentApiResult(false, null);
        }

        // Logout sends neither agent name nor resource: only the session id and spec, plus the
        // optional client address, transaction id and non-zero authReason.
        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(2);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec, 
                sessionDef.getSpec().getBytes("UTF-8"));
            if (authReason != 0) {
                request.setAttribute(SmAgentTli_Reason, getBinaryIntValue(authReason));
            }

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        boolean result = false;
        if (code == 2)
            result = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        // The response attributes are returned unparsed; a null list is passed through as it is.
        return new SmAgentApiResult(result, response.getAttributes());
    }


    /************************************************************************************************************
     * Method: public SmAuditResult audit(String transactionId, SmUserAgentDef userAgentDef, SmResourceContextDef
     * resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef) throws
     * SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
     * Description: Request Talbevel Policy Server to raise an access event in an audit log.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes, including action (required).
     * @param realmDef              Realm attributes. OID must be valid (required).
     * @param sessionDef            Session attributes, including SessionID and SessionSpec (required).
     *
     * Return value:
     * SmAuditResult - Returns an audit result object.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException  - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmAuditResult audit( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmSessionDef sessionDef)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException{
        final String CLASS_METHOD = "audit";

        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }

        // Audit is stricter than the other calls: a null action is rejected instead of defaulted,
        // and a realm without OID throws instead of returning a failed result.
        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null) || (resourceContextDef.getAction() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        if ((realmDef == null) || (realmDef.getOid() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }
        if ((sessionDef == null) || (sessionDef.getId() == null) || (sessionDef.getSpec() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_SESSION"));
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(5);
        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action,
                resourceContextDef.getAction().getBytes("UTF-8"));

            // The realm's domain OID goes out as id 150, the same id isProtected reads it from,
            // when the realm has one. Among these calls, only audit sends it.
            if (realmDef.getDomainOid() != null)
                request.setAttribute(SmAgentTli_DomainOid,
                    realmDef.getDomainOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_SessionSpec,
                sessionDef.getSpec().getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        int code = response.getType();

        boolean result = false;
        // Only types 2 and 3 are accepted here; audit has no challenge or unresolved outcome.
        if (code == 2)
            result = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int reason = 0;
        int currentTime = -1;
        int startTime = -1;
        int lastTime = -1;
        int idleTimeout = -1;
        int maxTimeout = -1;
        String sessionId = null;
        String sessionSpec = null;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        if (responseAttributes == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                               "Processing tli attr reason - setting = " + reason);
                         break;

		    case SmAgentTli_IdleSessionTimeout:
                        idleTimeout = java.nio.ByteBuffer.wrap(
                            responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_MaxSessionTimeout:
                        maxTimeout = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_CurrentServerTime:
                        currentTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_StartSessionTime:
                        startTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                    case SmAgentTli_LastSessionTime:
                        lastTime = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        break;

                     case SmAgentTli_SessionId:
                        sessionId = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(responseAttribute.getValue(), "UTF-8");
                        break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
            catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        // The returned session comes from the response; id and spec stay null when the response
        // omits ids 205 and 209.
        SmSessionDef session = new SmSessionDef(idleTimeout, maxTimeout, currentTime, startTime, lastTime,
            sessionId, sessionSpec);

        return new SmAuditResult(result, resultAttributes, reason, session);
    }


    /************************************************************************************************************
     * Method: public SmVerifyCredsResult verifyCredentials(String transactionId, SmUserAgentDef userAgentDef,
     * SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int
     * authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException,
     * SmAgentApiNotInitializedException
     * Description: Pass credentials to Talbevel Policy Server to verify a user.
     *
     * Parameters:
     * @param transactionId         An identifier for this function call (optional).
     * @param userAgentDef          User agent attributes (required).
     * @param resourceContextDef    Resource attributes (required).
     * @param realmDef              Realm attributes, including OID and authentication scheme (required).
     * @param credentials           User authentication data (required).
     * @param authReason            Identifier for type of authentication login.
     *
     * Return value:
     * SmVerifyCredsResult - Result of the verification, with the reason and remaining response attributes.
     *
     * Exceptions thrown:
     * SmAgentApiAccessControlException - Either an invalid parameter was passed into function or the
     * request to the Talbevel Policy Server failed.
     *
     * SmAgentApiConnectionException - TLI packet exchange with Talbevel Policy Server failed.
     *
     * SmAgentApiNotInitializedException - The connection object is either null or closed.
     ************************************************************************************************************/


    @Override
    public SmVerifyCredsResult verifyCredentials( String transactionId, SmUserAgentDef userAgentDef,
        SmResourceContextDef resourceContextDef, SmRealmDef realmDef, SmUserCredentials credentials, int
        authReason) throws SmAgentApiAccessControlException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException{
   final String CLASS_METHOD  = "verifycredentials";
        if ((m_connection == null) || m_connection.isClosed())
            throw new SmAgentApiNotInitializedException(-3,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));

        if ((resourceContextDef == null) || (resourceContextDef.getServer() == null) ||
            (resourceContextDef.getResource() == null)) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        String action = resourceContextDef.getAction();
        if (action == null)
            action = "";
        if (realmDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_REALM"));
        }
        if (userAgentDef == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
        if (credentials == null) {
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_USER_CREDS"));
        }
        // As in loginAdv, a realm without OID returns a failed result before the agent name is
        // looked up and without a server round trip.
        if (realmDef.getOid() == null) {
            return new SmVerifyCredsResult(false);
        }

        String agent = m_connection.getAgentName(resourceContextDef);
        if (agent == null)
            throw new SmAgentApiAccessControlException(-4,
                c_bundle.getString("M_INVALID_AGENT_NAME"));

        SmAgentTliPacket request = new SmAgentTliPacket();
        // Request type 19 carries the same realm, authReason and credential attributes as login,
        // but no session attributes and no chaining attributes.
        request.setType(19);

        try {

            if (userAgentDef.getClientIpAddress() != null)
                request.setAttribute(SmAgentTli_ClientIp,
                    userAgentDef.getClientIpAddress().getBytes("UTF-8"));
            if (transactionId != null)
                request.setAttribute(SmAgentTli_TransactionId,
                    transactionId.getBytes("UTF-8"));

            request.setAttribute(SmAgentTli_DeviceName, agent.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Server,
                resourceContextDef.getServer().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Resource,
                resourceContextDef.getResource().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
            request.setAttribute(SmAgentTli_Reason, getBinaryIntValue(authReason));

            if (credentials.getName() != null)
                request.setAttribute(SmAgentTli_UserName,
                    credentials.getName().getBytes("UTF-8"));
            if (credentials.getPassword() != null)
                request.setAttribute(SmAgentTli_UserPassword,
                    credentials.getPassword().getBytes("UTF-8"));
            if (credentials.getCertUserDN() != null)
                request.setAttribute(SmAgentTli_CertUserDN,
                    credentials.getCertUserDN().getBytes("UTF-8"));
            if (credentials.getCertIssuerDN() != null)
                request.setAttribute(SmAgentTli_CertIssuerDN,
                    credentials.getCertIssuerDN().getBytes("UTF-8"));
            if (credentials.getBinaryCreds() != null)
                request.setAttribute(SmAgentTli_CertBinary, credentials.getBinaryCreds());

        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiAccessControlException(e);
        }

        int[] status = new int[1];
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);
        if (status[0] != 0) {
            throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, CLASS_METHOD, 
            "TLI auth response status = " + status[0] + ", type = " + response.getType());

        int code = response.getType();

        boolean result = false;
        boolean challenge = false;

        if (code == 2)
            result = true;
        else if (code == 4)
            challenge = true;
        else if (code != 3) {
            throw new SmAgentApiAccessControlException(-1,
                c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        // Only reason is decoded. Session-related ids in the response are not consumed and stay in
        // resultAttributes.
        int reason = 0;

        List responseAttributes = response.getAttributes();
        List resultAttributes = new ArrayList();

        // A type 3 failure without an attribute list returns a bare failed result; for types 2 and
        // 4 a missing list is an error.
        if (responseAttributes == null) {
            if( code == 3 ) 
                 return new SmVerifyCredsResult(false);
            else
                 throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_LIST_ATTRIBUTES")); 
        }
        for(Iterator it = responseAttributes.iterator(); it.hasNext(); ) {

            SmAttribute responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null)
                continue;

            try {

                switch(responseAttribute.getId()) {

                    case SmAgentTli_Reason:
                        reason = java.nio.ByteBuffer.wrap(responseAttribute.getValue()).getInt();
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Processing tli attr reason - setting = " + reason);
                         break;

                    default:
                        if (Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, CLASS_METHOD, 
                                "Adding result attribute id = " + responseAttribute.getId());
                        resultAttributes.add(responseAttribute);
                        break; 
                }

            } catch (NumberFormatException e) {
                // This loop decodes no strings, so unlike the other methods no
                // UnsupportedEncodingException handler follows.
                throw new SmAgentApiAccessControlException(-1,
                    c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
            }
        }

        return new SmVerifyCredsResult(result, resultAttributes, reason, challenge);
    }

    /**
     * Encodes value as four bytes in ByteBuffer's default big-endian order. The response parsers
     * read such values back with ByteBuffer.getInt, so the two sides match. Example: 300 becomes
     * 00 00 01 2C, and -1 becomes FF FF FF FF.
     */
    private static byte[] getBinaryIntValue(int value) {
        final byte[] valueByteArray = new byte[4];
        java.nio.ByteBuffer.wrap(valueByteArray).putInt(value);
        return valueByteArray;
    }

}
